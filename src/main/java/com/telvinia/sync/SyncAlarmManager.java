/*
 * Schedules repeating wake-up alarms that broadcast to the sync receivers. It also gives those
 * receivers what they need at boot: whether a sync broadcast is pending, the stored username and
 * the installed offline apps. Each alarm intent carries the username and a SYNC_TYPE extra. Its
 * action is com.ncs.alarm.ACTION, so the receivers treat it as an alarm fire and not as a boot
 * signal. Both registrations use request code 111 with FLAG_UPDATE_CURRENT, so registering again
 * for the same receiver refreshes the extras of the existing PendingIntent, and setRepeating
 * replaces its earlier schedule.
 */
package com.telvinia.sync;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinia.AFObject;
import com.telvinia.queue.QueueManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @class Alarm Manager for background sync
 */
public class SyncAlarmManager extends AFObject {

	/**
	 * @function Registering the application for the background sync
	 * @param appId
	 * @param appTitle
	 * @param syncInterval
	 * @param context
	 * @param bosName
	 */
	@SuppressLint("NewApi")
	public void registerAppForSyncService(String appId, String appTitle,
			String syncInterval, Context context,String bosName) {
		log("SyncAlarmManager appId:" + appId);
		log("SyncAlarmManager appTitle:" + appTitle);
		log("SyncAlarmManager sync_interval:" + syncInterval);
		// Of these extras, SyncBroadcastReceiver reads back only USERNAME when the alarm fires.
		Intent intent = new Intent(context, SyncBroadcastReceiver.class);
		intent.putExtra("bosName", bosName);
		intent.putExtra("appId", appId);
		intent.putExtra("appTitle", appTitle);
		intent.putExtra("USERNAME", getUsername(context));
		intent.putExtra("SYNC_TYPE", "SYNC");
		intent.setAction("com.ncs.alarm.ACTION");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		// sync interval is given in minutes
		int intervel = (Integer.parseInt(syncInterval) * 60 * 1000);
		// The first fire comes one full interval after now, then it repeats at that interval, and
		// RTC_WAKEUP wakes the device for each fire.
		calendar.setTimeInMillis(System.currentTimeMillis() + intervel);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), intervel, pendingIntent);
	}

	public void cancelAppForSyncService(String appId, String appTitle,
			String syncInterval, Context context) {

	}

	public void registerAppForMasterSyncService(Context context) {
		Intent intent = new Intent(context, SyncMasterBroadcastReceiver.class);
		intent.putExtra("USERNAME", getUsername(context));
		intent.putExtra("SYNC_TYPE", "SYNCMASTER");
		intent.setAction("com.ncs.alarm.ACTION");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		// 30 Min Interval (30)*(60 sec)*(1000 milli seconds)
		int intervel = (30) * (60) * (1000);
		calendar.setTimeInMillis(System.currentTimeMillis() + intervel);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), intervel, pendingIntent);
	}

//	Getter for Username
	public String getUsername(Context context) {
		// Reads the user saved in the private "AF" preferences, falling back to "admin" when none
		// is stored.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"AF", context.MODE_PRIVATE);
		return sharedPreferences.getString("USERNAME", "admin");
	}

	/**
	 * @function Checking for the existing Alarm
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean hasAlarm(Context context) {
		// With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent, so
		// this only reports whether a broadcast to SyncBroadcastReceiver with request code 111
		// exists. PendingIntent matching compares action and component but not extras.
		Intent intent = new Intent(context, SyncBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 111, intent,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		boolean havePendingIntent = false;
		if (sender != null)
			havePendingIntent = true;
		return havePendingIntent;
	}

	/**
	 * Lists installed offline apps through QueueManager, which returns the rows as a JSON array
	 * string; a string that does not parse yields null instead of an exception.
	 */
	public JSONArray getofflineAppDetail(Context context) {
		try {
			JSONArray jsa;
			String jsonQueueDetails = null;
			String query = "select * from af_offline_apps where status='Installed'";
			String[] selectionArgs = new String[0];
			jsonQueueDetails = QueueManager
					.listQueue(query, selectionArgs, context);
			jsa = new JSONArray(jsonQueueDetails);
			return jsa;
		} catch (JSONException e) {
			log("syncBroadCastReceiver getofflineAppDetail error:"
					+ e.getMessage());
			return null;
		}
	}
}
