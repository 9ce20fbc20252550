/*
 * Builds an Intent for EntryActivity carrying either a url extra or page and tab extras, then
 * starts it from the given context.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.base.EntryActivity;

/**
 * Opens the social SDK's screen on a link, or on a page and tab.
 */
public final class LinkOpener {

	private LinkOpener() {
	}

	public static void openPRIALink(Context context, String url) {
		open(context, new Intent(context, EntryActivity.class).putExtra("url", url));
	}

	public static void openPRIALink(Context context, String page, String tab) {
		open(context, new Intent(context, EntryActivity.class).putExtra("page", page).putExtra("tab", tab));
	}

	private static void open(Context context, Intent intent) {
		// Starting an activity from a context that is not an Activity, such as the application
		// context, requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
