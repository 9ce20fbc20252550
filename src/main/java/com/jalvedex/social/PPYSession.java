package com.jalvedex.social;

import com.jalvedex.core.WelcomeManager;

/**
 * The signed-in user of the social SDK. A change of user is told to WelcomeManager's delegates.
 */
public final class PPYSession {

	private static final PPYSession instance = new PPYSession();

	private int uid = 0;

	public static PPYSession getInstance() {
		return instance;
	}

	public synchronized int getUID() {
		return uid;
	}

	public void setUID(int newUid) {
		int oldUid;
		synchronized (this) {
			oldUid = uid;
			uid = newUid;
		}
		if (oldUid != newUid) {
			WelcomeManager.getInstance().onAccountChanged(oldUid, newUid);
		}
	}
}
