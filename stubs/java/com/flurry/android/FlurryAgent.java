// Stand-in for the Flurry analytics agent (outside code; the served Flurry releases lack the calls
// MyFlurry makes). The analytics service is not rebuilt: each call writes what it was given to the
// log under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private FlurryAgent()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId)
	{
		Log.i(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, boolean timed)
	{
		Log.i(TAG, "logEvent " + eventId + " timed=" + timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		Log.i(TAG, "logEvent " + eventId + " " + parameters + " timed=" + timed);
	}

	public static void endTimedEvent(String eventId)
	{
		Log.i(TAG, "endTimedEvent " + eventId);
	}

	public static void onPageView()
	{
		Log.i(TAG, "onPageView");
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
	}

	public static void setUserId(String userId)
	{
		Log.i(TAG, "setUserId " + userId);
	}

	public static void setAge(int age)
	{
		Log.i(TAG, "setAge " + age);
	}

	public static void setGender(byte gender)
	{
		Log.i(TAG, "setGender " + gender);
	}
}
