package com.telvinia.poapproval;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Starts the server stand-in and the app as a user would, and calls plugins as the page does. */
public class Harness {

	/** A callback that keeps every result a plugin sends. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<>();

		public Callback(CordovaWebView webView) {
			super("cb", webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			synchronized (results) {
				results.add(result);
			}
		}

		public PluginResult last() {
			synchronized (results) {
				return results.isEmpty() ? null : results.get(results.size() - 1);
			}
		}

		public String message() {
			PluginResult result = last();
			if (result == null) {
				return null;
			}
			return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage()
					: result.getMessage();
		}
	}

	/** The server stand-in over src/test/resources/server, with the app's launch URL pointed at it. */
	public static StandInServer startServer() throws Exception {
		StandInServer server = new StandInServer(new File("src/test/resources/server"));
		String baseUrl = server.start();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("container_app_launch_url", baseUrl + "/container/index.html");
		return server;
	}

	public static appsFreedom startApp() {
		return Robolectric.buildActivity(appsFreedom.class).setup().get();
	}

	public static CordovaWebView webView(CordovaActivity activity) throws Exception {
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(activity);
	}

	public static String loadedUrl(CordovaActivity activity) throws Exception {
		idle();
		return shadowOf((WebView) webView(activity).getView()).getLastLoadedUrl();
	}

	public static CordovaPlugin plugin(CordovaActivity activity, String service) throws Exception {
		return webView(activity).getPluginManager().getPlugin(service);
	}

	/** Calls a plugin action with the page's JSON arguments, as PluginManager.exec does. */
	public static Callback call(CordovaActivity activity, String service, String action, String rawArgs)
			throws Exception {
		Callback callback = new Callback(webView(activity));
		if (!plugin(activity, service).execute(action, rawArgs, callback)) {
			callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return callback;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
