package com.dortalix.androidruntime;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

/**
 * Sets up the Scoreloop client for the app when created and tears it down in Destroy.
 */
public class MyScoreloop
{
	private SlamActivity mSlamAndroid = null;

	public MyScoreloop(SlamActivity app)
	{
		mSlamAndroid = app;
		ScoreloopManagerSingleton.init(mSlamAndroid);
	}

	public void LinkWithNDK()
	{
		initializeNDK(this);
	}

	public void Destroy()
	{
		ScoreloopManagerSingleton.destroy();
	}

	private native void initializeNDK(MyScoreloop scoreloop);
}
