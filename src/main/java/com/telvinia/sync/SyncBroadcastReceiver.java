/*
 * Reacts to two broadcasts. The boot signal re-registers the background sync alarm from the first
 * installed offline app when none is found. The alarm's own fire starts an upload of pending queue
 * rows. On that path, connectivity and the application's sync-in-progress flag decide between
 * launching SyncProcess, clearing notifications, or telling the user how many rows wait.
 */
package com.telvinia.sync;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvinia.AFObject;
import com.telvinia.network.utils.Connectivity;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class Background Sync Process and BOOT Start Signal Receiver
 */
public class SyncBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Pending queue rows read on the last alarm fire; the boot branch of onReceive uses its own
	 * local array of the same name.
	 */
	JSONArray jsa;
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			this.context = context;
			// Alarm intents set action com.ncs.alarm.ACTION, so only the boot signal takes this
			// branch.
			if (intent.getAction().equalsIgnoreCase(
					"android.intent.action.BOOT_COMPLETED")) {
				SyncAlarmManager syncManager = new SyncAlarmManager();
				if (!syncManager.hasAlarm(context)) {
					JSONArray jsa = syncManager.getofflineAppDetail(context);
					if (jsa != null && jsa.length() > 0) {
						// only the first installed offline app is registered
						JSONObject jsobj = jsa.getJSONObject(0);
						String sync_interval = jsobj
								.getString("sync_interval");
						String appId = jsobj.getString("app_id");
						String appName = jsobj.getString("appname");
						// An empty bosName is passed on boot. An empty interval, as the plugin
						// stores it for an app without background sync, registers nothing.
						if (sync_interval.length() > 0)
							syncManager.registerAppForSyncService(appId,
									appName, sync_interval, context, "");
					}
				}

			} else {
				// The USERNAME extra is the one SyncAlarmManager put in when the alarm was
				// registered.
				Bundle extras = intent.getExtras();
				String uname = extras.getString("USERNAME");
				AFObject.log("syncBroadCastReceiver onReceive uname:" + uname);
				syncLocalDataToServerTableMethod(context, uname);
			}
		} catch (JSONException e) {
			AFObject.log("syncBroadCastReceiver onReceive error:" + e.getMessage());
		}
	}

	
	public void syncLocalDataToServerTableMethod(Context context,
			String username) {
		try {

			MyApplication myApp = (MyApplication) context
					.getApplicationContext();
			String jsonQueueDetails = null;
			String query = "select * from af_db_operation_queue where flag=0 and status=?";
			String[] selectionArgs = { "Pending" };
			jsonQueueDetails = QueueManager.listQueue(query, selectionArgs,
					context);
			jsa = new JSONArray(jsonQueueDetails);
			// Online and idle, SyncProcess runs the online upload and delta with notifications on
			// its own thread. If a sync is already running, no second one starts and all of this
			// app's notifications are cleared.
			if (Connectivity.isConnected(context.getApplicationContext())) {
				AFObject.log("Background Process Initiated:" + myApp.isSyncInProcess());
				if (!myApp.isSyncInProcess()) {
					AFObject.log("Background Process Started:" + myApp.isSyncInProcess());
					SyncProcess sync = new SyncProcess();
					sync.setContext(context);
					// mode = false for online;
					sync.setOfflineMode(false);
					sync.setUpdate(false);
					sync.setPlugin(new BOSEnginePlugin());
					sync.setHasNotification(true);
					sync.setUsername(username);
					sync.execute();

				} else {
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
				}
			} else {

				// Offline, the user only learns the count: 3 rows give "3 record(s) needs to be
				// synched", and zero rows show nothing.
				if (jsa.length() > 0) {
					NotificationUtils.notifyUser(context, jsa.length()
							+ " record(s) needs to be synched");
				}

			}

		} catch (JSONException e) {
			AFObject.log("sync interval error:" + e.getMessage());
		}
	}

}
