// Stand-in for the legacy Facebook Android SDK's Facebook class (com.facebook.android, not
// served by any registry). Signing in makes up a token at once; dialogs and requests are only
// logged and answered with made-up ids.
package com.facebook.android;

import java.util.Arrays;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

	private static final String TAG = "Facebook";

	// How long a made-up session lasts: 60 days.
	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString().replace("-", "");
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Log.i(TAG, "app " + appId + " signed in with " + Arrays.toString(permissions));
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize() completes at once, so no result comes back through an activity.
	}

	// Valid while there is a token and it has not expired (0 = never expires).
	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || accessExpires > System.currentTimeMillis());
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i(TAG, "dialog " + action + describe(parameters));
		Bundle values = new Bundle();
		values.putString("post_id", UUID.randomUUID().toString());
		listener.onComplete(values);
	}

	public String request(String graphPath) {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		Log.i(TAG, httpMethod + " " + graphPath + describe(parameters));
		return "{\"id\":\"" + UUID.randomUUID() + "\"}";
	}

	private static String describe(Bundle parameters) {
		StringBuilder text = new StringBuilder();
		for (String key : parameters.keySet()) {
			text.append(' ').append(key).append('=').append(parameters.get(key));
		}
		return text.toString();
	}

}
