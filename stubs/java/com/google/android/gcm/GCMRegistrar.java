// Stand-in for the legacy gcm.jar GCMRegistrar (not served by any registry).
// Keeps the "registered on the app's server" flag in its own SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	public static void unregister(Context context) {
		prefs(context).edit().putBoolean(ON_SERVER, false).commit();
	}

	public static void onDestroy(Context context) {
		// Nothing is registered with the context, so there is nothing to release.
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

}
