// Stand-in for the OpenFeint SDK's dashboard (outside code, served by no registry). The screens are
// not rebuilt: opening one tells the delegate given to OpenFeint.initialize that it appeared.
package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;

public class Dashboard
{
	public static void open()
	{
		appear("dashboard");
	}

	public static void openLeaderboards()
	{
		appear("leaderboards");
	}

	public static void openLeaderboard(String leaderboardId)
	{
		appear("leaderboard " + leaderboardId);
	}

	public static void openAchievements()
	{
		appear("achievements");
	}

	private static void appear(String screen)
	{
		Log.i("Dashboard", "open " + screen);
		OpenFeintDelegate delegate = OpenFeint.getDelegate();
		if (delegate != null)
			delegate.onDashboardAppear();
	}
}
