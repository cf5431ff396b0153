/*
 * Drives push handling under Robolectric. The activity's start starts MessageReceivingService,
 * whose registration stores an app id that GET_APP_ID returns, and a failed registration is
 * retried at the next service creation. Pushes are sent as the system's RECEIVE broadcast, and the
 * tests check the notification, the link handed to the page through Cordova's native-to-JS queue
 * and the sync task, and what changes in the background, while busy, when silent or when the app
 * is reopened. startedTasks is shared with SyncAlarmTest.
 */
package com.telvinia.poapproval.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.poapproval.R;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.sync.SyncProcess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Keeps the AsyncTasks started from now on (each as its task object) instead of running them. */
	public static List<Object> startedTasks() {
		List<Object> tasks = new ArrayList<>();
		// Robolectric hands each paused AsyncTask's future to this executor; not running it means
		// doInBackground never executes and tests only see which task was started.
		ShadowPausedAsyncTask.overrideExecutor(future -> {
			try {
				// The future is an inner-class instance created by the task, and its this$0 field
				// refers to that enclosing task, which is what gets recorded.
				Field outer = future.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				tasks.add(outer.get(future));
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// Filled later as tasks start, so callers read it after the action under test.
		return tasks;
	}

	/** What native code sends the page, once its cordova.js has chosen a bridge mode. */
	static NativeToJsMessageQueue page(appsFreedom activity) throws Exception {
		Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
		field.setAccessible(true);
		NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(Harness.webView(activity));
		// Lets the test read what was queued for the page through popAndEncodeAsJs and isEmpty.
		queue.setBridgeMode(0);
		return queue;
	}

	/** A push as the system delivers it. */
	private Intent push(String message, String link) {
		// Extras default and link carry the notification text and the link for the page; tests add
		// trigger_sync and show_notification where needed.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("from", "push-sender").putExtra("default", message).putExtra("link", link);
	}

	@Test
	public void startRegistersWithThePushServiceAndGetAppIdReturnsTheId() throws Exception {
		appsFreedom activity = Harness.startApp();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MessageReceivingService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the started service, so the test creates it itself with the
		// recorded intent.
		Robolectric.buildService(MessageReceivingService.class, service).create();
		SharedPreferences prefs = app.getSharedPreferences("APP_ID", Context.MODE_PRIVATE);
		assertTrue(Harness.waitFor(() -> prefs.getString("appId", null) != null));
		String id = Harness.call(activity, "AppsFreedomPlugin", "GET_APP_ID", "[]").results.get(0).getStrMessage();
		// The stored id begins with the push's sender and the package name, each followed by a
		// colon.
		assertTrue(id, id.startsWith("push-sender:" + app.getPackageName() + ":"));
	}

	@Test
	public void aRegistrationThatFailedIsTriedAgainAtTheNextStart() throws Exception {
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		// the push service refuses the first registration (no sender)
		meta.putString("gcm_project_number", "");
		Robolectric.buildService(MessageReceivingService.class).create();
		CountDownLatch tried = new CountDownLatch(1);
		// Waits until every task queued earlier on AsyncTask's serial executor has run, so a
		// registration the first service queued there has ended before the metadata changes.
		AsyncTask.SERIAL_EXECUTOR.execute(tried::countDown);
		assertTrue(tried.await(20, TimeUnit.SECONDS));
		meta.putString("gcm_project_number", "push-sender");
		// Created again with a sender, the service registers this time, shown by the stored app
		// id.
		Robolectric.buildService(MessageReceivingService.class).create();
		SharedPreferences prefs = app.getSharedPreferences("APP_ID", Context.MODE_PRIVATE);
		assertTrue(Harness.waitFor(() -> prefs.getString("appId", null) != null));
	}

	@Test
	public void pushNotifiesHandsItsLinkToTheShowingPageAndStartsASync() throws Exception {
		appsFreedom activity = Harness.startApp();
		NativeToJsMessageQueue page = page(activity);
		// Taken before the broadcast so the sync the push triggers is captured instead of run.
		List<Object> tasks = startedTasks();
		app.sendBroadcast(push("PO 42 waits", "po42").putExtra("trigger_sync", "true"));
		Harness.idle();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("PO 42 waits", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		assertEquals(appsFreedom.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(page.popAndEncodeAsJs().contains("pushNotificationResFromNative(\"po42\")"));
		assertTrue(tasks.get(0) instanceof SyncProcess);
	}

	@Test
	public void linkWaitsForResumeOrTheOpenedPagesCheckWhileBusyOrSilentPushesDoLess() throws Exception {
		ActivityController<appsFreedom> controller = Robolectric.buildActivity(appsFreedom.class).setup();
		NativeToJsMessageQueue page = page(controller.get());
		// In the background the link waits in the queue, and reaches the page only on resume.
		controller.pause().stop();
		List<Object> tasks = startedTasks();
		((MyApplication) app).setSyncInProcess(true);
		app.sendBroadcast(push("PO 43", "po43").putExtra("trigger_sync", "true").putExtra("show_notification", "false"));
		Harness.idle();
		// With a sync in process the trigger starts no task, and show_notification false posts
		// nothing.
		assertTrue(tasks.isEmpty());
		assertEquals(0, shadowOf(nm).size());
		assertTrue(page.isEmpty());
		controller.restart().resume();
		assertTrue(page.popAndEncodeAsJs().contains("pushNotificationResFromNative(\"po43\")"));

		// the app opened from the notification: its new page asks for the link
		controller.pause().stop().destroy();
		// A plain push after the activity is destroyed; the newly started activity's
		// CHECK_APP_OPEN_FROM_PUSH call then returns its link.
		app.sendBroadcast(push("PO 44", "po44"));
		appsFreedom opened = Harness.startApp();
		assertEquals("po44", Harness.call(opened, "BOSEnginePlugin", "CHECK_APP_OPEN_FROM_PUSH", "[]").message());

		// a push carrying none of the app's extras posts nothing
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push-sender"));
		Harness.idle();
		// The one notification counted is the earlier push's, so the bare push added none.
		assertEquals(1, shadowOf(nm).size());
	}
}
