/*
 * Background service, started from the activity, that registers the device with Google Cloud
 * Messaging until one registration succeeds. onCreate checks first_launch in the default
 * preferences. If it is unset, register runs gcm.register on an AsyncTask with the project number
 * from meta-data. It then saves the returned id as appId in the APP_ID preferences and sets
 * first_launch.
 */
package com.telvinia.poapproval.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telvinia.poapproval.R;

public class MessageReceivingService extends Service {

	private GoogleCloudMessaging gcm;
	public static SharedPreferences savedValues;
	private Context context;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		gcm = GoogleCloudMessaging.getInstance(getBaseContext());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		System.out.println("savedValues.getString(first_launch,null):" + prefs.getString("first_launch", null));
		// Any stored value skips registration, not only false.
		if (prefs.getString("first_launch", null) == null) {
			register();
		}
		sendToApp(new Bundle(), this);
	}

	public static void sendToApp(Bundle b, Context context) {
	}

	protected static void postNotification(Intent intentAction, Context context) {

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAction, 20);

		final Notification noti = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle("Message Received!").setContentText("")
				.setContentIntent(pIntent).setAutoCancel(true).getNotification();
		// Uses the same id 1 as ExternalReceiver, so the two replace each other's notification.
		nm.notify(1, noti);
	}

	private void register() {
		// gcm.register blocks on the network, so it runs off the main thread.
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {

				try {
					// load meta-data details
					ApplicationInfo ai = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);
					String GCM_PROJECT_NUMBER = ai.metaData.get("gcm_project_number").toString();
					System.out.println(" GCM Project Number ="+GCM_PROJECT_NUMBER);
					String registrationId = gcm.register(GCM_PROJECT_NUMBER);
					Log.i("registrationId", registrationId);
					SharedPreferences pref = getSharedPreferences("APP_ID", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("appId", registrationId);
					editor.commit();
					// Only a registration that succeeded is not tried again at the next start.
					SharedPreferences.Editor launch = PreferenceManager.getDefaultSharedPreferences(context).edit();
					launch.putString("first_launch", "false");
					launch.commit();
				} catch (Exception e) {
					Log.i("Registration Error", e.getMessage());
				}
				return true;
			}

		}.execute(null, null, null);
	}

	public static void saveToLog(Bundle b, Context context) {
	}

}
