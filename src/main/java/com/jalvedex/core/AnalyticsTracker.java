/*
 * Wraps one shared, static Tracker: initialize obtains and starts it, the dispatch and track
 * methods forward to it, and destroy dispatches, stops and clears it. Each call catches and logs
 * exceptions instead of throwing, and while the field is null every call does nothing.
 */
package com.jalvedex.core;

import android.content.Context;

public final class AnalyticsTracker {

    private static Tracker tracker = null;

    private AnalyticsTracker() {
    }

    public static void destroy() {
        if (tracker != null) {
            try {
                dispatch();
                tracker.stop();
            } catch (Exception e) {
                Log2.w("Failed to stop tracker: " + e);
            }
        }
        // Cleared even when stopping fails, so later track calls become no-ops.
        tracker = null;
    }

    public static void dispatch() {
    	try {
	        if (tracker != null) {
	            tracker.dispatch();
	        }
    	} catch (Exception e) {
    		Log2.w("Failed to dispatch:" + e);
    	}
    }

    public static void initialize(Context context) {
    	try {
    		// Assigned before start, so if start throws the field still holds this instance.
    		tracker = Tracker.getInstance();
    		tracker.start(AnalyticsConfig.trackerAccountId, 30, context);
    		tracker.dispatch();
    	} catch (Exception e) {
    		Log2.w(e, "Failed to enable google analytics");
    	}
    }

    public static void trackEvent(String category, String action, String label, int value) {
        if (tracker != null) {
            try {
                tracker.trackEvent(category, action, label, value);
            } catch (Exception e) {
                Log2.w("Failed to track event:" + e);
            }
        }
    }

    public static void trackPageView(String path) {
        if (tracker != null) {
            try {
                tracker.trackPageView(path);
            } catch (Exception e) {
                Log2.w("Failed to track page:" + e);
            }
        }
    }
}
