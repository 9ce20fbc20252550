/*
 * Turns every data-state change into a badge refresh on the given activity and always returns
 * false to the notifier.
 */
package com.jalvedex.core;

import com.jalvedex.base.EntryActivity;

public final class BadgeRefresher implements DataStateListener {

	private EntryActivity activity;

	public BadgeRefresher() {

	}

	public static void register() {

	}

	/**
	 * refreshBadges calls the activity without a null check, so it must be non-null here.
	 */
	public BadgeRefresher(EntryActivity activity) {

		this.activity = activity;

	}

	@Override
	public boolean onDataStateChanged(DataState state) {

		return refreshBadges();

	}

	public boolean refreshBadges() {

		activity.refreshBadgeValues();
		return false;
	}

}
