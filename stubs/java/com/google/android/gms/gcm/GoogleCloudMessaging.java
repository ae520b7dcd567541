// Stand-in for Google Play Services' GoogleCloudMessaging (not served by any registry).
// register() makes up a registration id instead of asking the GCM servers.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}

}
