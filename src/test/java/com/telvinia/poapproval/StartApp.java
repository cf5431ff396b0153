package com.telvinia.poapproval;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app's start (see README): the server stand-in, then appsFreedom under Robolectric; prints the page it
 * loaded, passes the configuration script to LOAD_CONFIG_TABLES, then sends the plugin calls of the file named
 * by -Dcalls (one a line: service action JSON-args; $SERVER stands for the server's base URL) as the page
 * would, printing each callback result. Not a
 * test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = Harness.startServer();
		try {
			appsFreedom activity = Harness.startApp();
			Harness.waitFor(() -> {
				try {
					return Harness.loadedUrl(activity) != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			String page = Harness.loadedUrl(activity);
			System.out.println("Loaded page: " + page);
			if (page != null && page.startsWith("file://")) {
				System.out.println(new String(Files.readAllBytes(new File(page.substring(7)).toPath()),
						StandardCharsets.UTF_8));
			}
			Harness.loadConfigTables(activity);
			String calls = System.getProperty("calls");
			if (calls == null || calls.isEmpty()) {
				return;
			}
			for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.trim().replace("$SERVER", server.getBaseUrl()).split("\\s+", 3);
				if (parts.length < 2 || parts[0].startsWith("#")) {
					continue;
				}
				System.out.println("> " + line.trim());
				Harness.Callback callback = Harness.call(activity, parts[0], parts[1],
						parts.length > 2 ? parts[2] : "[]");
				Harness.waitFor(() -> callback.last() != null
						&& !callback.last().getKeepCallback());
				Thread.sleep(200);
				Harness.idle();
				synchronized (callback.results) {
					for (PluginResult result : callback.results) {
						System.out.println("< " + PluginResult.StatusMessages[result.getStatus()] + " "
								+ result.getMessage());
					}
				}
			}
		} finally {
			server.stop();
		}
	}
}
