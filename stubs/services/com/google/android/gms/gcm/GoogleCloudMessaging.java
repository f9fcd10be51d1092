/*
 * Stand-in for Google Cloud Messaging's client. The push server is not rebuilt: its stand-in
 * gives back a registration id made from the sender id and the app's package.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	final Context context;

	GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null) {
			throw new IOException("MISSING_SENDER");
		}
		return context.getPackageName() + ":" + String.join(",", senderIds);
	}
}
