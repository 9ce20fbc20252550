// Stand-in for the social SDK's own entry screen (its screens are not rebuilt). It is opened on a
// page, tab or link (the extras of LinkOpener) and shows how often its badge values were refreshed.
package com.jalvedex.base;

import android.app.Activity;

public class EntryActivity extends Activity {

	private int badgeRefreshes = 0;

	public void refreshBadgeValues() {
		badgeRefreshes++;
		setTitle("badges " + badgeRefreshes);
	}
}
