package com.jalvedex.core;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

/**
 * Local resources of the web pages.
 */
public final class WebResources {

	private static final WebCache webCache = new WebCache();

	private WebResources() {
	}

	public static WebCache getWebCache() {
		return webCache;
	}

	public static final class WebCache {

		// Kept open so that the descriptor handed out stays valid
		private ParcelFileDescriptor lastOpened;

		/**
		 * The file descriptor behind a content URL, or null when it cannot be opened.
		 */
		public synchronized FileDescriptor fdFromContentUrl(String url) {
			try {
				lastOpened = ResourceStrings.getApplicationContext().getContentResolver()
						.openFileDescriptor(Uri.parse(url), "r");
				return lastOpened == null ? null : lastOpened.getFileDescriptor();
			} catch (FileNotFoundException e) {
				Log2.w("No content at %s", url);
				return null;
			}
		}
	}
}
