/*
 * Maps session events onto the banner: an account change forces a new avatar and message fetch, a
 * session update fetches only what is missing.
 */
package com.jalvedex.social;

public class PPYEntranceSocialDelegate implements PPYSocial.Delegate {

	private PPYEntranceView entranceView;

	public PPYEntranceSocialDelegate(PPYEntranceView entranceView) {
		this.entranceView = entranceView;
	}

	@Override
	public void onAccountChanged(int oldUid, int newUid) {
		entranceView.setURL(true);

	}

	@Override
	public void onScoreUpdated() {
	}

	@Override
	public void onSessionUpdated() {
		entranceView.setURL(false);
	}
}
