package com.telvinia.stateengine;

import com.telvinia.afengine.executor.action.Action;
import com.telvinia.afengine.executor.action.Context;
import com.telvinia.afengine.utils.VariableResolver;

import java.io.StringWriter;

import org.json.JSONException;
import org.simpleframework.xml.core.Persister;

/**
 * What a run that stopped at an spr action leaves behind for the af_request_queue row it added.
 */
public class State {
	private int queueId;
	private String visitedAction;
	private String currentExecutionBlock;
	private String action;
	private String output;
	private String local;

	public int getQueueId() {
		return queueId;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}

	public String getVisitedAction() {
		return visitedAction;
	}

	/**
	 * The comma list kept by Context.cacheVisitedActions.
	 */
	public void setVisitedAction(String visitedAction) {
		this.visitedAction = visitedAction;
	}

	public String getCurrentExecutionBlock() {
		return currentExecutionBlock;
	}

	public void setCurrentExecutionBlock(String currentExecutionBlock) {
		this.currentExecutionBlock = currentExecutionBlock;
	}

	public String getAction() {
		return action;
	}

	public String getOutput() {
		return output;
	}

	public String getLocal() {
		return local;
	}

	/**
	 * Keeps the action as BOS XML, the output block in the JSON form the Executor reads back as
	 * a stored response, and the local block as XML when the BOS has one.
	 */
	public void serializeObjects(Action ec, Context ctx) throws JSONException {
		StringWriter writer = new StringWriter();
		try {
			new Persister().write(ec, writer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		action = writer.toString();
		VariableResolver vr = ctx.getVariableResolver();
		output = vr.getOutput().toString("json");
		if (vr.getLocal() != null)
			local = vr.getLocal().toXML();
	}
}
