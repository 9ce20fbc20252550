package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.social.PPYSocial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the delegates told of account changes, and whether the welcome screen must be shown.
 */
public final class WelcomeManager {

	private static final WelcomeManager instance = new WelcomeManager();

	// Each entry is a delegate or a WeakReference to one
	private final List<Object> delegates = new ArrayList<Object>();
	private boolean forceShowWelcome = false;

	public static WelcomeManager getInstance() {
		return instance;
	}

	/**
	 * weak: the delegate is held weakly, so one that nothing else keeps (such as a banner's that is
	 * gone) is dropped without being removed.
	 */
	public synchronized void addDelegate(PPYSocial.Delegate delegate, boolean weak) {
		delegates.add(weak ? new WeakReference<PPYSocial.Delegate>(delegate) : delegate);
	}

	public boolean isForceShowWelcome() {
		return forceShowWelcome;
	}

	public void setForceShowWelcome(boolean forceShowWelcome) {
		this.forceShowWelcome = forceShowWelcome;
	}

	public void showWelcome(Context context) {
		LinkOpener.openPRIALink(context, "static_welcome", "welcome");
	}

	public void onAccountChanged(int oldUid, int newUid) {
		for (PPYSocial.Delegate delegate : liveDelegates()) {
			delegate.onAccountChanged(oldUid, newUid);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized List<PPYSocial.Delegate> liveDelegates() {
		List<PPYSocial.Delegate> live = new ArrayList<PPYSocial.Delegate>();
		for (int i = delegates.size() - 1; i >= 0; i--) {
			Object entry = delegates.get(i);
			if (entry instanceof WeakReference) {
				entry = ((WeakReference<PPYSocial.Delegate>) entry).get();
			}
			if (entry == null) {
				delegates.remove(i);
			} else {
				live.add(0, (PPYSocial.Delegate) entry);
			}
		}
		return live;
	}
}
