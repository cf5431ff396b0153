package com.telvinia.stateengine;

import android.content.Context;

import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.plugin.BOSEnginePlugin;

public class StateManager {

	/**
	 * Saves the state as a row of af_state (created by the configuration script) and returns the
	 * af_request_queue id the state belongs to.
	 */
	public static int addState(State state, Context context) {
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try {
			db.doExecute("INSERT", "insert into af_state (queue_id, visited_actions, execution_block, action_data, output_data, local_data, created_on) values (?,?,?,?,?,?,?)",
					new String[] { String.valueOf(state.getQueueId()), state.getVisitedAction(), state.getCurrentExecutionBlock(),
							state.getAction(), state.getOutput(), state.getLocal(), BOSEnginePlugin.getTodayDate() });
		} finally {
			db.closeDatabase();
		}
		return state.getQueueId();
	}
}
