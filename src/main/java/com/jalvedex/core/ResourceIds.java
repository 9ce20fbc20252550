/*
 * Looks up ids in the app's own package by resource name and type through Resources.getIdentifier,
 * which gives 0 for an unknown name; the context comes from ResourceStrings, so it must be set
 * before any lookup.
 */
package com.jalvedex.core;

import android.content.Context;

/**
 * The app's resource ids by name.
 */
public final class ResourceIds {

	private ResourceIds() {
	}

	public static int layoutID(String name) {
		return resourceID(name, "layout");
	}

	public static int id(String name) {
		return resourceID(name, "id");
	}

	public static int animID(String name) {
		return resourceID(name, "anim");
	}

	public static int drawableID(String name) {
		return resourceID(name, "drawable");
	}

	static int resourceID(String name, String type) {
		Context context = ResourceStrings.getApplicationContext();
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
