package com.jalvedex.core;

public final class ContentUrlUtil {

	private ContentUrlUtil() {
	}

	public static boolean isContentUrl(String url) {
		return url != null && url.startsWith("content://");
	}
}
