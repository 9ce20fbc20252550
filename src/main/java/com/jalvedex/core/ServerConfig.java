package com.jalvedex.core;

/**
 * Social web server settings; a placeholder that a run points at its own server.
 */
public final class ServerConfig {

	public static String webBaseUrl = "http://social.example/web/";

	private ServerConfig() {
	}
}
