/*
 * Asks ConnectivityManager for the active network each time. With no network at all it gets null,
 * which counts as not connected, so the result is true only for a network that exists and is
 * connected.
 */
package it.cysatro.platform.bitonto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. Needs ACCESS_NETWORK_STATE.
 */
public class ConnectionChecker {
	
	private Context context;
	
	public ConnectionChecker(Context pContext){
		context = pContext;
	}
	
	public boolean isConnectingToInternet(){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
