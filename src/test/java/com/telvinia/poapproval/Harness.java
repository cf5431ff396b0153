package com.telvinia.poapproval;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.telvinia.sync.SyncQueue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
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

	/** LOAD_CONFIG_TABLES with the configuration script the app ships, as the page passes it. */
	public static void loadConfigTables(CordovaActivity activity) throws Exception {
		String script;
		try (InputStream in = activity.getAssets().open("config_tables.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		call(activity, "BOSEnginePlugin", "LOAD_CONFIG_TABLES", new JSONArray().put(script).toString());
	}

	/** DDL of the test app "po": its PurchaseOrder table, key id (device key AF_id). */
	public static final String PO_TABLES = "create table po_PurchaseOrder(AF_id integer primary key autoincrement,"
			+ " id integer, vendor text, amount real, status text, AF_IS_MODIFIED text)";

	/**
	 * Installs the test app "po" (app id 7) as the page does: its zip (the server's apps/po folder) downloaded
	 * by UNZIP_MICROAPP, its tables and catalogue row by LOAD_APP_TABLES, then UPDATE_OFFLINE_APPS_TABLE
	 * Installed, which stores its systems.xml; the configuration tables are loaded first.
	 */
	public static void installApp(CordovaActivity activity, StandInServer server) throws Exception {
		loadConfigTables(activity);
		Callback unzip = call(activity, "BOSEnginePlugin", "UNZIP_MICROAPP",
				new JSONArray().put("po").put(server.getBaseUrl() + "/apps/po.zip").put("").put("Offline").toString());
		if (!waitFor(() -> unzip.last() != null)) {
			throw new AssertionError("UNZIP_MICROAPP did not answer");
		}
		call(activity, "BOSEnginePlugin", "LOAD_APP_TABLES", new JSONArray().put(PO_TABLES).put("7")
				.put("Purchase orders").put("po").put("").put("index.html").put("1").toString());
		call(activity, "BOSEnginePlugin", "UPDATE_OFFLINE_APPS_TABLE",
				new JSONArray().put("7").put("Installed").put("po").toString());
	}

	/**
	 * Runs the main looper until SyncQueue, which outlives the app, is empty: a delta still queued (its end
	 * posted to the looper of a test that has ended) would turn away every later test's. A sync still on
	 * AsyncTask's serial executor queues its delta when it ends, so a marker is sent through it first.
	 */
	public static void waitForSyncQueue() throws Exception {
		CountDownLatch marker = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(marker::countDown);
		marker.await(20, TimeUnit.SECONDS);
		Field queue = SyncQueue.class.getDeclaredField("syncQueue");
		queue.setAccessible(true);
		waitFor(() -> {
			try {
				return ((List<?>) queue.get(SyncQueue.getInstance())).isEmpty();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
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
