/*
 * Stand-in for Google Cloud Messaging's client (no registry serves it and the service is shut down).
 * It lets the app's push registration run: register() hands out a registration id for the sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Registers this app with the push service for the given sender and returns its registration id. */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("MISSING_SENDER");
		}
		return senderIds[0] + ":" + context.getPackageName() + ":" + UUID.randomUUID();
	}
}
