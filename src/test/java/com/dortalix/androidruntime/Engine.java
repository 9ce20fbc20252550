/*
 * Shadows SlamActivity's static native calls so that Robolectric runs these instead, each adding
 * one line to the static calls list that tests read; the list keeps its lines across tests unless
 * a test clears it. The apk path and a data file's offset are left out of the lines.
 */
package com.dortalix.androidruntime;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The test's view of the engine: records what SlamActivity hands to the native library.
 */
@Implements(SlamActivity.class)
public class Engine extends ShadowActivity
{
	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected static void AppInitialize(String apk, String files, String data, String external)
	{
		calls.add("init " + files + " " + data + " " + external);
	}

	@Implementation
	protected static void AppAddDataFile(String filename, long offset, long length)
	{
		calls.add("add " + filename + " " + length);
	}

	@Implementation
	protected static void AppLocalDataFile(String filename, long size, boolean internal)
	{
		calls.add("local " + filename + " " + size + " " + internal);
	}
}
