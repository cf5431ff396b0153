/*
 * Turns an incoming push broadcast into a notification, an optional background sync and, when the
 * app is on screen, a call into the web page. onReceive builds a launch intent for the activity
 * class named in the app_launch_class_name meta-data and hands it, with the extras, to
 * postNotification. That method reads the message, link, trigger_sync and show_notification extras
 * and stores the link in MyApplication. It reaches the page through exectuteJS on the activity
 * that MyApplication holds.
 */
package com.telvinia.poapproval.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvinia.AFObject;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.R;
import com.telvinia.sync.SyncProcess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ExternalReceiver extends BroadcastReceiver {

	/**
	 * Returns null when the meta-data or the named class is missing; the failure is only printed.
	 */
	public Class getMainActivityClass(final Context context) {
		Class mainActivityClass = null;
		String clsName;
		try {
			// load meta-data details
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			clsName = ai.metaData.get("app_launch_class_name").toString();

			System.out.println("clsName:" + clsName);

			mainActivityClass = Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			System.out.println("Launchable class not found");

		} catch (PackageManager.NameNotFoundException e1) {
			System.out.println("Failed to load meta-data, NameNotFound: " + e1.getMessage());
		} catch (NullPointerException e) {
			System.out.println("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		return mainActivityClass;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			Bundle b = intent.getExtras();
			// Every extra is logged so the push payload can be inspected.
			for (String key : b.keySet()) {
				Log.d("Bundle Debug", key + " = \"" + b.get(key) + "\"");
			}
			Intent launchIntent = new Intent(context, getMainActivityClass(context));
			// SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward
			// instead of stacking a new one.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			postNotification(launchIntent, context, b);
		}
	}

	protected void postNotification(final Intent intentAction, final Context context, final Bundle bundle) {
		System.out.println("intentAction  :" + intentAction.toString());
		System.out.println("Message  :" + bundle.getString("default"));
		
		String nLink = "";
		// By default there is no sync and the notification is visible unless the extras say
		// otherwise; both flags are compared without regard to case.
		String trigger_sync = "false";
		String show_notification = "true";

		final MyApplication appContext = (MyApplication) context.getApplicationContext();

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The default key wins when it holds a value, else message is used: extras default=A and
		// message=B give A, while message=B alone gives B.
		final String message = bundle.getString((bundle.getString("default") != null) ? "default" : "message");
		
		if (bundle.containsKey("link"))
			nLink = bundle.getString("link");
		
		if (bundle.containsKey("trigger_sync"))
			trigger_sync = bundle.getString("trigger_sync");

		if (bundle.containsKey("show_notification"))
			show_notification = bundle.getString("show_notification");
		
		// The isSyncInProcess check keeps a second sync from starting while one runs. The sync
		// starts before the message check, so it also runs for pushes with no text.
		if (trigger_sync.toLowerCase().equals("true") && !appContext.isSyncInProcess()) {
			AFObject.log("Sync Now Process Started:" + appContext.isSyncInProcess());
			SyncProcess dataLoader = new SyncProcess();
			dataLoader.setContext(context);
			dataLoader.setOfflineMode(false);
			dataLoader.setUpdate(false);
			dataLoader.setPlugin(new BOSEnginePlugin());
			dataLoader.execute(new String[] {});
		}
		
		System.out.println("LINK  :" + bundle.getString("link"));

		final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAction, 20 | PendingIntent.FLAG_IMMUTABLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later need a channel; creating the push channel again on each message
			// still leaves a single channel with that id.
			nm.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
		}
		final Notification noti = new NotificationCompat.Builder(context, "push").setSmallIcon(R.drawable.icon).setContentTitle("Message Received!").setContentText(message)
				.setContentIntent(pIntent).setAutoCancel(true).getNotification();
		noti.defaults |= Notification.DEFAULT_SOUND;

		if (message != null) {
			
			if (show_notification.equalsIgnoreCase("true")) {
				// The fixed id 1 makes each push replace the previous notification instead of
				// adding another.
				nm.notify(1, noti);
			}

			// The link is stored whether or not a notification was shown.
			appContext.setNotificationMessage(nLink);

			if (MyApplication.isActivityVisible()) {
				Class mClass = getMainActivityClass(context);
				
				try {
					// the link is passed as a quoted JS string literal
					Method method = mClass.getMethod("exectuteJS", String.class);
					// A link a"b becomes pushNotificationResFromNative("a\"b"); any reflection
					// failure is only printed.
					method.invoke(appContext.getActivity(), "pushNotificationResFromNative(" + JSONObject.quote(nLink) + ")");
					
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
