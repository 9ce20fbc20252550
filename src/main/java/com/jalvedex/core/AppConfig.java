package com.jalvedex.core;

/**
 * Application settings of the social SDK.
 */
public final class AppConfig {

	private static final AppConfig instance = new AppConfig();

	public String mapsApiKey = "MAPS_API_KEY";

	public static AppConfig getInstance() {
		return instance;
	}
}
