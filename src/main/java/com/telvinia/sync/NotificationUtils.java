/*
 * Shows a message as a status-bar notice, titled with the app's label and posted on the sync
 * channel.
 */
package com.telvinia.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telvinia.poapproval.R;

/**
 * Status-bar notices of the background sync.
 */
public class NotificationUtils {

	private static final String CHANNEL_ID = "sync";
	// One id for every sync notice, so a newer notice replaces the older one.
	private static final int NOTIFICATION_ID = 2;

	public static void notifyUser(Context context, String message) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later do not show a notice without a channel, so the channel is created
		// first. Creating it again with the same id on later calls keeps the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Sync", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The builder takes the channel id on every version, and releases before O ignore it.
		Notification noti = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())).setContentText(message).build();
		nm.notify(NOTIFICATION_ID, noti);
	}
}
