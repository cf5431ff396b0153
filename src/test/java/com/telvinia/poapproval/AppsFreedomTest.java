/*
 * Starts the activity against a server and checks what it loads or asks for. One test waits until
 * the app content is downloaded and the web view loads its index page. Another takes the network
 * away so the app offers Retry, then restores it and checks that Retry requests the same content
 * zip. The last test checks that each service name resolves to its plugin class and that
 * DeviceModel answers.
 */
package com.telvinia.poapproval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.telvinia.plugin.ApplicationData;
import com.telvinia.plugin.BOSEnginePlugin;
import com.telvinia.plugin.SyncRequest;
import com.telvinia.plugins.AppsFreedomPlugin;
import com.telvinia.plugins.DeviceModel;
import com.telvinia.plugins.URLSchema;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppsFreedomTest {

	@Test
	public void startDownloadsAppContentsAndLoadsItsIndexPage() throws Exception {
		StandInServer server = Harness.startServer();
		try {
			appsFreedom activity = Harness.startApp();
			// The content is unpacked under the external files directory.
			File index = new File(activity.getExternalFilesDir(null), "appContents/index.html");
			assertTrue(Harness.waitFor(() -> {
				try {
					// waitFor takes no checked exceptions, so the exception from loadedUrl is
					// wrapped.
					return ("file://" + index.getAbsolutePath()).equals(Harness.loadedUrl(activity));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}));
			assertTrue(index.isFile());
			assertTrue(new File(activity.getExternalFilesDir(null), "cordova/cordova.js").isFile());
		} finally {
			server.stop();
		}
	}

	@Test
	public void offlineWithoutContentOffersRetryWhichAsksForTheContentAsTheStartDoes() throws Exception {
		// a server that only notes what it is asked
		List<String> asked = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free loopback port. The server answers 404 to everything,
		// so the app never gets its content.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		Context app = RuntimeEnvironment.getApplication();
		// The launch URL points the app at this server, as startServer does for the usual one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("container_app_launch_url",
						"http://127.0.0.1:" + server.getAddress().getPort() + "/container/index.html");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be restored before Retry.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network and no content, starting the app shows the Retry dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			AlertDialog dialog = Harness.startApp().dialog;
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// The network is restored first, so that Retry finds it online.
			shadowOf(connectivity).setActiveNetworkInfo(online);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Harness.waitFor(() -> !asked.isEmpty()));
			// Retry's first request is the content zip for container_app_id 1.
			assertEquals("/container/appcontents.zip?container_app_id=1", asked.get(0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void eachServiceNameReachesItsPlugin() throws Exception {
		appsFreedom activity = Harness.startApp();
		assertTrue(Harness.plugin(activity, "BOSEnginePlugin") instanceof BOSEnginePlugin);
		assertTrue(Harness.plugin(activity, "AppsFreedomPlugin") instanceof AppsFreedomPlugin);
		assertTrue(Harness.plugin(activity, "DeviceModel") instanceof DeviceModel);
		assertTrue(Harness.plugin(activity, "URLSchema") instanceof URLSchema);
		assertTrue(Harness.plugin(activity, "ApplicationData") instanceof ApplicationData);
		assertTrue(Harness.plugin(activity, "SyncRequest") instanceof SyncRequest);
		// In this environment DeviceModel reports the model as Android.
		assertEquals("Android", Harness.call(activity, "DeviceModel", "MODEL", "[]").message());
	}
}
