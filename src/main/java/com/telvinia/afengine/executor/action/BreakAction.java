/*
 * Sets the context break flag, read and cleared by BosExecutor's loops, only while a loop is
 * active; otherwise it reports an error.
 */
package com.telvinia.afengine.executor.action;

public class BreakAction extends Action {
	@Override
	public void execute( Context context ) throws Exception {
		if( context.hasLoops( ) ) {
			context.setBreak(true);
			success = 1;
			msgtype = "S";
	        message = "Success";
		} else {
			success = 0;
			msgtype = "E";
			message = "Invalid use of Break Statement";
		}
		copyOutputParameters(context);
	}

}
