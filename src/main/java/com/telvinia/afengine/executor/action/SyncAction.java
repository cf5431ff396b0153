/*
 * Downloads data for the "$Query" input and loads it into the local copy of the "$Table" table.
 * The queue's master tables are skipped. The download either passes an empty string or the
 * context's update time, depending on the preference flag. The table is first emptied when a
 * preference or version update is set. There is no catch here, so errors such as an expired
 * session are thrown to the caller.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.dbapi.AFDBApiWrapper;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;
import com.telvinia.sync.DataSync;

import org.simpleframework.xml.Root;

@Root(name = "fdbOfflineList", strict = false)

public class SyncAction extends Action {
	private AFDBApiWrapper dbCommands = null;
	private MyApplication myApp = null;

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;
		copyInputParameters(context);
		String query = null, tableName = null;
		// Both inputs are optional; without a query the method does nothing.
		if (getInput().getValue("$Query") != null)
			query = getInput().getValue("$Query").getActualValue();
		if (getInput().getValue("$Table") != null)
			tableName = getInput().getValue("$Table").getActualValue();
		if (query != null) {
 
			DataSync dataSync = new DataSync(context.getAndroidContext());
			String appId = context.getAppId();
			// Tables listed as master tables are left alone.
			if (!QueueManager.getMasterTables(context.getAndroidContext()).contains(tableName)) {

				String outputval = "";
				// With the preference flag set, an empty string is passed in place of the
				// context's update time.
				if (context.isHasPreference()) {
					outputval = dataSync.download(query, tableName, "", context.getAppKey());
				} else {
					outputval = dataSync.download(query, tableName, context.getUpdateOn(), context.getAppKey());
				}
				// An exact "Session/Token Expired" reply and an empty or null reply are both
				// thrown as exceptions before anything local is changed.
				if (outputval != null && !outputval.isEmpty() && outputval.equals("Session/Token Expired")) {
					throw new Exception("Session/Token Expired");
				} else if (outputval == null || outputval.isEmpty()) {
					throw new Exception("Error in DataSync");
				}
				if (context.isHasPreference() || context.isUpdateVersion()) {
					myApp = (MyApplication) context.getAndroidContext();
					dbCommands = new AFDBApiWrapper(myApp);
					// The table name is appKey + "_" + tableName, so "A1" and "ITEMS" give
					// "A1_ITEMS". This runs after the response checks above.
					dbCommands.doExecute("RAW_QUERY",
							"delete from " + context.getAppKey() + "_" + tableName, null);
					// Closed right after the delete, before the new data is loaded.
					dbCommands.closeDatabase();
				}
				// The returned date-time is stored as the context's sync time.
				String dt = dataSync.loadInitialData(query, outputval, appId, context.getAppKey());
				context.setSyncDateTime(dt);

			}
		}
	}

}
