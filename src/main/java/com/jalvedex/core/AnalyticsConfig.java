/*
 * A static, reassignable tracker account id; the class cannot be instantiated.
 */
package com.jalvedex.core;

/**
 * Analytics settings.
 */
public final class AnalyticsConfig {

	public static String trackerAccountId = "UA-00000000-1";

	private AnalyticsConfig() {
	}
}
