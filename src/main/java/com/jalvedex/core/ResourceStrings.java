package com.jalvedex.core;

import android.content.Context;

/**
 * The application context of the social SDK (set by the app when it starts) and its strings by name.
 */
public final class ResourceStrings {

	private static Context applicationContext = null;

	private ResourceStrings() {
	}

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * The app's string of that name, or null before the context is set.
	 */
	public static String getString(String name) {
		if (applicationContext == null) {
			return null;
		}
		return applicationContext.getString(ResourceIds.resourceID(name, "string"));
	}
}
