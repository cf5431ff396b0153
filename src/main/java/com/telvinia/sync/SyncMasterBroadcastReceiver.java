/*
 * Receives the boot signal and the 30-minute master alarm. Boot registers that alarm, and each
 * fire starts a master-data bulk download when the device is online and no sync is running. Any
 * exception, including one from a missing extras bundle, is caught and only logged.
 */
package com.telvinia.sync;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvinia.AFObject;
import com.telvinia.network.utils.Connectivity;
import com.telvinia.poapproval.MyApplication;

import org.json.JSONArray;

/**
 * @class Background Sync Process and BOOT Start Signal Receiver
 */
public class SyncMasterBroadcastReceiver extends BroadcastReceiver {
	JSONArray jsa;
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			this.context = context;
			if (intent.getAction().equalsIgnoreCase(
					"android.intent.action.BOOT_COMPLETED")) {
				SyncAlarmManager syncManager = new SyncAlarmManager();
				// hasAlarm looks for SyncBroadcastReceiver's pending broadcast, so at boot the
				// master alarm is registered only when that one is absent.
				if (!syncManager.hasAlarm(context)) {

					syncManager.registerAppForMasterSyncService(context);

				}

			} else {
				Bundle extras = intent.getExtras();
				String uname = extras.getString("USERNAME");
				syncMaster(context, uname);
			}
		} catch (Exception e) {
			AFObject.log("syncMasterBroadCastReceiver onReceive error:" + e.getMessage());
		}
	}

	@SuppressWarnings("static-access")
	public void syncMaster(Context context, String username) {
		try {

			MyApplication myApp = (MyApplication) context
					.getApplicationContext();
			// There are three outcomes. Online and idle starts an auto-sync BulkDownload with no
			// callback. A running sync leads to clearing all notifications. Offline posts a fixed
			// reminder with no count.
			if (Connectivity.isConnected(context.getApplicationContext())) {
				AFObject.log("Background Process Initiated:" + myApp.isSyncInProcess());
				if (!myApp.isSyncInProcess()) {
					AFObject.log("Background Process Started:" + myApp.isSyncInProcess());
					BulkDownload syncMaster = new BulkDownload();
					syncMaster.setAutoSync(true);
					syncMaster.setContext(context);
					syncMaster.setCallback(null);
					syncMaster.setParameter(true, "syncmaster");
					syncMaster.execute();

				} else {
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
				}
			} else {
				NotificationUtils.notifyUser(context, "Master record(s) needs to be synched");

			}

		} catch (Exception e) {
			AFObject.log("sync interval error:" + e.getMessage());
		}
	}
}
