/*
 * Executing this action does nothing; its execute body is empty.
 */
package com.telvinia.afengine.executor.action;

public class TerminateAction extends Action{

	@Override
	public void execute(Context context) throws Exception {
	}

}
