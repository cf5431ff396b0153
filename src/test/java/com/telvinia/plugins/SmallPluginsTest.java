package com.telvinia.plugins;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.telvinia.poapproval.Harness;
import com.telvinia.poapproval.appsFreedom;
import com.telvinia.poapproval.push.MessageReceivingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** AppsFreedomPlugin, URLSchema and ApplicationData as the page calls them (DeviceModel: AppsFreedomTest). */
@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {

	private appsFreedom activity;

	private String call(String service, String action, String args) throws Exception {
		// Returns the first result's message, and throws when the plugin sent no result.
		return Harness.call(activity, service, action, args).results.get(0).getStrMessage();
	}

	@Test
	public void pushIdOpeningUrlAndApplicationData() throws Exception {
		StandInServer server = Harness.startServer();
		try {
			activity = Robolectric.buildActivity(appsFreedom.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("poapproval://po?id=1"))).setup().get();
			assertEquals("poapproval://po?id=1", call("URLSchema", "echo", "[\"1\"]"));
			// The opening URL is handed over once, and a second echo gets "".
			assertEquals("", call("URLSchema", "echo", "[\"1\"]"));

			// the push registration of the service the app starts
			Robolectric.buildService(MessageReceivingService.class).create();
			// Registration finishes in the background, so the test runs the looper until the appId
			// preference is set.
			Harness.waitFor(() -> activity.getSharedPreferences("APP_ID", 0).getString("appId", null) != null);
			assertEquals(activity.getSharedPreferences("APP_ID", 0).getString("appId", null),
					call("AppsFreedomPlugin", "GET_APP_ID", "[]"));

			assertEquals("success=" + server.getBaseUrl(),
					call("ApplicationData", "SETDATA", "[\"" + server.getBaseUrl() + "\",\"BASEURL\"]"));
			assertEquals(server.getBaseUrl(), call("ApplicationData", "GETDATA", "[\"BASEURL\"]"));
			// APPURL is built from the stored base URL, the container page and container_app_id 1.
			assertEquals(server.getBaseUrl() + "/container/index.html&container_app_id=1",
					call("ApplicationData", "GETDATA", "[\"APPURL\"]"));
			assertEquals("false", call("ApplicationData", "EXTERNALURLALLOWED", "[]"));
		} finally {
			server.stop();
		}
	}
}
