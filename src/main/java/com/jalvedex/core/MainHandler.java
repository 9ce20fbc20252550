package com.jalvedex.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.FileDescriptor;

/**
 * Runs work on the main looper, and small view helpers.
 */
public final class MainHandler {

	private MainHandler() {
	}

	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	/**
	 * Runs at once when already on the main looper, else posts there.
	 */
	public static void runInHandlerThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			post(runnable);
		}
	}

	public static Bitmap bitmapFromFD(FileDescriptor fd) {
		if (fd == null) {
			return null;
		}
		return BitmapFactory.decodeFileDescriptor(fd);
	}

	/**
	 * A size scaled by the display's density.
	 */
	public static int rp(int size) {
		return Math.round(size * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void removeFromSuperView(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Layout parameters placing a view at x, y in an absolute layout (such as a WebView), in
	 * pixels as given.
	 */
	public static AbsoluteLayout.LayoutParams rawAbsoluteLayoutParams(Context context, int width, int height, int x, int y) {
		return new AbsoluteLayout.LayoutParams(width, height, x, y);
	}
}
