// Stand-in for the analytics client (outside code, served by no registry). Its service is not
// rebuilt: it keeps the hits it is given while started, and dispatch writes them to the log under
// the tag "Tracker" and clears them.
package com.jalvedex.core;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Tracker {

	private static final Tracker instance = new Tracker();

	private final List<String> hits = new ArrayList<String>();
	private String accountId = null;

	public static Tracker getInstance() {
		return instance;
	}

	public synchronized void start(String accountId, int dispatchPeriod, Context context) {
		if (accountId == null || accountId.length() == 0) {
			throw new IllegalArgumentException("No account id");
		}
		this.accountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hit("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String path) {
		hit("page " + path);
	}

	public synchronized void dispatch() {
		for (String hit : hits) {
			Log.i("Tracker", accountId + " " + hit);
		}
		hits.clear();
	}

	public synchronized void stop() {
		hits.clear();
		accountId = null;
	}

	private void hit(String hit) {
		if (accountId == null) {
			throw new IllegalStateException("Tracker not started");
		}
		hits.add(hit);
	}
}
