// Stand-in for the Scoreloop client's manager (outside code, served by no registry): only the
// set-up and tear-down of the client. The Scoreloop service is not rebuilt.
package com.scoreloop.client.android.ui;

import android.content.Context;
import android.util.Log;

public final class ScoreloopManagerSingleton
{
	private static Context sContext = null;

	private ScoreloopManagerSingleton()
	{
	}

	public static void init(Context context)
	{
		sContext = context.getApplicationContext();
		Log.i("Scoreloop", "init " + sContext.getPackageName());
	}

	/**
	 * Tears the client down; throws when it was not set up or is already torn down.
	 */
	public static void destroy()
	{
		if (sContext == null)
			throw new IllegalStateException("Scoreloop is not initialised");
		sContext = null;
		Log.i("Scoreloop", "destroy");
	}
}
