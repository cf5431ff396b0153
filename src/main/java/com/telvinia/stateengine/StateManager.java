package com.telvinia.stateengine;

import android.content.Context;

import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.plugin.BOSEnginePlugin;

public class StateManager {

	/**
	 * Saves the state as a row of af_state, which is created on first use, and returns the
	 * af_request_queue id the state belongs to.
	 */
	public static int addState(State state, Context context) {
		AFDBApiWrapper db = BOSEnginePlugin.getDB(context);
		try {
			db.doExecute("CREATE", "create table if not exists af_state (id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", queue_id int, visited_actions text, execution_block text, action_data text"
					+ ", output_data text, local_data text, created_on datetime)", null);
			db.doExecute("INSERT", "insert into af_state (queue_id, visited_actions, execution_block, action_data, output_data, local_data, created_on) values (?,?,?,?,?,?,?)",
					new String[] { String.valueOf(state.getQueueId()), state.getVisitedAction(), state.getCurrentExecutionBlock(),
							state.getAction(), state.getOutput(), state.getLocal(), BOSEnginePlugin.getTodayDate() });
		} finally {
			db.closeDatabase();
		}
		return state.getQueueId();
	}
}
