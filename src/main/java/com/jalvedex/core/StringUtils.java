package com.jalvedex.core;

import java.nio.charset.StandardCharsets;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * The bytes as UTF-8 text, or the fallback when there are none.
	 */
	public static String utf8String(byte[] data, String fallback) {
		if (data == null) {
			return fallback;
		}
		return new String(data, StandardCharsets.UTF_8);
	}
}
