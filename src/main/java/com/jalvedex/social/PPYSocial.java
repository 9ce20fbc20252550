package com.jalvedex.social;

import com.jalvedex.core.ServerConfig;

/**
 * The social SDK's entry: its delegate and the addresses of its users' pictures.
 */
public final class PPYSocial {

	public interface Delegate {
		void onAccountChanged(int oldUid, int newUid);

		void onScoreUpdated();

		void onSessionUpdated();
	}

	private PPYSocial() {
	}

	public static String getAvatarUrlString(int uid) {
		return ServerConfig.webBaseUrl + "avatar?uid=" + uid;
	}
}
