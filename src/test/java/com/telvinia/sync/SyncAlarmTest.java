/*
 * Checks the alarms that drive background sync. After a reboot a repeating alarm for
 * SyncMasterBroadcastReceiver is set, and one for SyncBroadcastReceiver only for an installed app
 * with a sync interval. Firing them starts SyncProcess or BulkDownload when online and idle, posts
 * a notice when offline, and starts nothing while a sync is already running. reboot, alarm and
 * fire act as the system would; connectivity is switched through the shadow ConnectivityManager,
 * and PushTest.startedTasks captures tasks without running them.
 */
package com.telvinia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.poapproval.push.PushTest;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncAlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf(am);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Captured while the app is online so online(true) can put the same network back after
	 * online(false) cleared it.
	 */
	private final NetworkInfo network = cm.getActiveNetworkInfo();

	/** A reboot clears the alarms; then the system sends BOOT_COMPLETED. */
	private void reboot() {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			am.cancel(alarm.operation);
			// The PendingIntent is cancelled too, so an alarm found afterwards must have been
			// registered anew by the boot handling.
			alarm.operation.cancel();
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Harness.idle();
	}

	private ScheduledAlarm alarm(Class<?> receiver) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Matched by the receiver class in the saved intent; the first match is returned and
			// must be immutable.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				assertTrue(shadowOf(alarm.operation).isImmutable());
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + receiver);
	}

	private void online(boolean online) {
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	private String lastNotice() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Text of the most recently posted notification; fails with an index error when none was
		// posted.
		return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * The alarm goes off: the system hands its intent to the receiver it names (Robolectric's fireAlarm would
	 * also hand it to the other receiver, whose filter lists the same action).
	 */
	private void fire(ScheduledAlarm alarm) throws Exception {
		// The receiver is built through its public no-argument constructor and called directly,
		// then Harness.idle lets queued work finish.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getConstructor().newInstance())
				.onReceive(app, intent);
		Harness.idle();
	}

	/** The app's offline attributes stored as the page does (sync every so many minutes). */
	private static void storeSyncInterval(appsFreedom activity, String minutes) throws Exception {
		// The arguments are the attributes JSON, the app id 7 and the key po; an empty
		// sync_interval leaves the app without a sync alarm.
		Harness.call(activity, "BOSEnginePlugin", "STORE_OFFLINE_APP_ATTR", new JSONArray()
				.put("{\"offline_bos\":\"po.sync\",\"sync_interval\":\"" + minutes + "\",\"data_validity\":\"30\"}")
				.put("7").put("po").toString());
	}

	/** The test app installed, with its offline attributes. */
	private appsFreedom installWithSyncInterval(String minutes) throws Exception {
		// The server is needed only for the install and is stopped even if it fails; the returned
		// activity keeps running without it.
		StandInServer server = Harness.startServer();
		try {
			appsFreedom activity = Harness.startApp();
			Harness.installApp(activity, server);
			storeSyncInterval(activity, minutes);
			return activity;
		} finally {
			server.stop();
		}
	}

	@Test
	public void bootRegistersTheInstalledAppsAlarmWhichStartsASyncWhenOnlineAndIdle() throws Exception {
		appsFreedom activity = installWithSyncInterval("15");
		// stored again after the page set another user: the alarm carries that user
		Harness.call(activity, "ApplicationData", "SETDATA", new JSONArray().put("bob").put("USERNAME").toString());
		// Storing the attributes again registers the alarm anew, now carrying the user just set.
		storeSyncInterval(activity, "15");
		assertEquals("bob", shadowOf(alarm(SyncBroadcastReceiver.class).operation).getSavedIntent().getStringExtra("USERNAME"));
		reboot();
		ScheduledAlarm sync = alarm(SyncBroadcastReceiver.class);
		// 15 minutes is 15 * 60 * 1000 = 900000 ms between firings.
		assertEquals(15 * 60 * 1000, sync.interval);
		List<Object> tasks = PushTest.startedTasks();
		fire(sync);
		assertTrue(tasks.get(0) instanceof SyncProcess);
	}

	@Test
	public void syncAlarmOfflineCountsTheWaitingRecordsAndWhileBusyStartsNothing() throws Exception {
		appsFreedom activity = installWithSyncInterval("15");
		online(false);
		// Offline, this create is queued as a waiting record, which the next firing counts in its
		// notice.
		Harness.call(activity, "BOSEnginePlugin", "EXECUTE_BOS", new JSONArray().put("id=add&appkey=po").put(
				"<bos><input/><output/><fdbCreate><name>C</name><input><field><name>$Query</name><value>LIT(insert into"
						+ " PurchaseOrder(vendor,amount,status) values('Acme',120,'Open'))</value></field></input>"
						+ "<output/></fdbCreate></bos>").toString());
		List<Object> tasks = PushTest.startedTasks();
		fire(alarm(SyncBroadcastReceiver.class));
		assertEquals("1 record(s) needs to be synched", lastNotice());

		online(true);
		((MyApplication) app).setSyncInProcess(true);
		fire(alarm(SyncBroadcastReceiver.class));
		// Online but with a sync in process, the firing starts nothing and no notification
		// remains, the offline notice included.
		assertEquals(0, shadowOf(nm).size());
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void bootWithAnAppWithoutSyncIntervalRegistersOnlyTheMasterAlarm() throws Exception {
		installWithSyncInterval("");
		reboot();
		alarm(SyncMasterBroadcastReceiver.class);
		// Only one alarm exists, so no sync alarm was registered for the app.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void bootRegistersTheMasterAlarmWhichDownloadsOrNotifiesWhenOffline() throws Exception {
		Harness.startApp();
		reboot();
		ScheduledAlarm master = alarm(SyncMasterBroadcastReceiver.class);
		// With no app installed the master alarm still repeats every 30 minutes, 1800000 ms.
		assertEquals(30 * 60 * 1000, master.interval);
		List<Object> tasks = PushTest.startedTasks();
		fire(master);
		assertTrue(tasks.get(0) instanceof BulkDownload);

		online(false);
		fire(master);
		assertEquals("Master record(s) needs to be synched", lastNotice());
		// Offline the firing posts the notice and starts no second download.
		assertEquals(1, tasks.size());
	}
}
