package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.utils.VariableResolver;

import java.util.List;

/**
 * One Context is created per executor and reused, so visited actions and other state carry over
 * between execute calls on the same instance.
 */
public class BosExecutor {
	private Context context = new Context();
	private VariableResolver variableResolver;
	private String blockName;
	private android.content.Context androidContext;
	private String appId;
	public android.content.Context getAndroidContext() {
		return androidContext;
	}


	public void setAndroidContext(android.content.Context androidContext) {
		this.androidContext = androidContext;
	}


	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	public String getBlockName( ) {
		return this.blockName;
	}
	
	public boolean hasMultiResponse() {
		return context.isHasMultiResponse( );
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSyncDateTime() {
		return context.getSyncDateTime();
	}

	/**
	 * Copies the Bos settings into the context, then runs the root node, which must not be null. A
	 * terminate action ends the run by throwing an Exception, which ends it here as a normal run.
	 */
	public void execute( Bos bos ) throws Exception {
		try {
			variableResolver = new VariableResolver( bos.getInput(), bos.getOutput(), bos.getLocal(), bos.getEnv() );
			context.setVariableResolver( variableResolver );
			context.setEnvironment(bos.getEnvironment());
			context.setDateFormat(bos.getDateFormat());
			context.setSubProcess(bos.getSp());
			context.setAppKey(bos.getAppkey());
			context.setAndroidContext(androidContext);
			context.setLoginName(bos.getLoginName());
			context.setSystemsXML(bos.getSystemsXML());
			context.setSystems(bos.getSystems());
			context.setAppId(appId);
			context.setHasPreference(bos.isHasPreference());
			context.setBosName(bos.getName());
			// When present, the LOGINID and SYNCDATETIME environment fields are overwritten with
			// the login name and the context's update time.
			if (bos.getEnv() != null) {
				Field f = bos.getEnv().getValue("LOGINID");
				if (f != null)
					f.setValue(bos.getLoginName());
				f = bos.getEnv().getValue("SYNCDATETIME");
				if (f != null)
					f.setValue(context.getUpdateOn());
			}
			Action action = bos.getNode(); 
			System.out.println("action:" + action.getName());
			executeSequence(new ChildStart(), action);
		} catch( Exception ex) {
			if (!"Process Terminated Successfully".equals(ex.getMessage()))
				throw ex;
		} 
	}

	/**
	 * Runs an action at most once per name, then runs its children from index start.index on.
	 * processAction raises index past the children it already handled: 2 for a condition's
	 * branches, all of them for a repeater, 1 for a loop body, also when they pushed no loop.
	 */
	private void executeSequence( ChildStart start, Action action ) throws Exception {
		if( !context.isAlreadyVisited(action.getName()) ) {
			processAction(start, action);
			context.cacheVisitedActions(action.getName());
		}
		
		if( action.getChilds() != null ) {
			List<Child> childs = action.getChilds();
			// index is 0 unless processAction changed it, so a plain action runs every child.
			if( childs != null && childs.size() > start.index) {
				for( int j = start.index; j < childs.size(); j++ ) {
					if( childs.get(j).getAction() != null && !context.isAlreadyVisited(childs.get(j).getAction().getName()) ) {
						executeSequence(new ChildStart(), childs.get(j).getAction());
						context.cacheVisitedActions(childs.get(j).getAction().getName());
					}
				}
			}
		}
	}
	
	private void processAction(ChildStart start, Action action) throws Exception {
		if( action instanceof ConditionAction) {
			if( !context.isAlreadyVisited(action.getName())) {
				action.execute( context );
				context.cacheVisitedActions(action.getName());
				if( context.isEvaluated() ) {
					AFObject.log("condition action.getChilds():" + action.getChilds() );
					// Child 0 is the true branch and child 1 the optional false branch. Children
					// from index 2 on run afterwards either way.
					executeSequence(new ChildStart(), action.getChilds().get(0).getAction() );
					start.index = 2;
				} else {
					if( action.getChilds().size() > 1 ) {
						executeSequence(new ChildStart(), action.getChilds().get(1).getAction());
					}
					start.index = 2;
				}
				// Cleared so the next condition does not inherit this result.
				context.setEvaluated(false);
			} else {
				executeSequence(new ChildStart(), action.getChilds().get(0).getAction() );
				start.index = 2;
			}
		} else if( action instanceof RepeaterAction ) {
			TLoop outerLoop = context.hasLoops() ? context.getLoop() : null;
			action.execute( context );
			// A repeater skipped by a Break or stopped by its configuration pushes no loop, so
			// neither its body nor a pop runs.
			if( !context.hasLoops() || context.getLoop() == outerLoop ) {
				start.index = action.getChilds().size();
				return;
			}
			TLoop loop = context.getLoop();
			AFObject.log("loop.getTable().size():" + loop.getTable().size() );
			if( loop.getTable().size() > 0 ) {
				for( int i = 0; i < loop.getTable().size(); i++ ) {
					loop.setIndex(i);
					AFObject.log("loop.getTable().size() loop:" + i );
					// Marking the body visited here makes executeSequence skip processAction for
					// the body itself and run only its children.
					if( i == 0 ) {
						context.cacheVisitedActions(action.getChilds().get(0).getAction().getName());
					}
					executeSequence( new ChildStart(), action.getChilds().get(0).getAction() );
					// Break stops the remaining rows and is then cleared, so outer loops go on.
					if( context.isBreak() ) {
						context.setBreak(false);
						break;
					}
				}
				start.index = 1;
			}
			context.pop();
			// Every child counts as handled, so none run again after the repeater.
			start.index = action.getChilds().size();
		} else if ( action instanceof LoopAction ) {
			TLoop outerLoop = context.hasLoops() ? context.getLoop() : null;
			action.execute( context );
			// As for a repeater: a loop that pushed nothing skips its body.
			if( !context.hasLoops() || context.getLoop() == outerLoop ) {
				start.index = 1;
				return;
			}
			TLoop loop = context.getLoop();
			if( loop.getEnd() > loop.getStart() ) {
				// getStep() must be positive for this to end. For example, start 0, end 5 and step
				// 2 run the body for 0, 2 and 4. Break stops it and is then cleared, as in a repeater.
				for( int i = loop.getStart(); i < loop.getEnd() && !context.isBreak(); i+=loop.getStep() ) {
					loop.setIndex(i);
					executeSequence(new ChildStart(), action.getChilds().get(0).getAction());
				}
			}
			context.setBreak(false);
			start.index = 1;
			context.pop();
		} else if( action instanceof TerminateAction ) {
			action.execute( context );
			// Callers get this message for a normal termination.
			throw new Exception( "Process Terminated Successfully");
		} else if( !context.isAlreadyVisited(action.getName())) {
			action.execute( context );
		}
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Holds the first child index that executeSequence still runs; a fresh instance starts at 0.
	 */
	class ChildStart {
		public int index;
	}
}
