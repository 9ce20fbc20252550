/*
 * Sends messages at four levels to android.util.Log under the one TAG; the Throwable overloads
 * pass it on so that its stack trace is logged too.
 */
package com.jalvedex.core;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. The message is formatted only when arguments are given.
 */
public final class Log2 {

	private static final String TAG = "Jalvedex";

	private Log2() {
	}

	public static void d(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void i(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void w(Throwable t, String format, Object... args) {
		Log.w(TAG, format(format, args), t);
	}

	public static void e(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	public static void e(Throwable t, String format, Object... args) {
		Log.e(TAG, format(format, args), t);
	}

	private static String format(String format, Object[] args) {
		// With no arguments the text goes out as is, so a message such as "100%" is not run
		// through String.format, which would throw on it.
		if (args == null || args.length == 0) {
			return format;
		}
		return String.format(format, args);
	}
}
