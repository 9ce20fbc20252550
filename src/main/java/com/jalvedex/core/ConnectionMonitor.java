/*
 * Asks the system ConnectivityManager through ResourceStrings' stored context, so it needs that
 * context set first, as MyPapayaSocial's constructor does.
 */
package com.jalvedex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network.
 */
public final class ConnectionMonitor {

	private static final ConnectionMonitor instance = new ConnectionMonitor();

	public static ConnectionMonitor getInstance() {
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) ResourceStrings.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which gives false.
		return info != null && info.isConnected();
	}
}
