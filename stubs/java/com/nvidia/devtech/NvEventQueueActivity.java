// Stand-in for the NVIDIA devtech base activity of the game engine (outside code, served by no
// registry). It keeps only the fields that SlamActivity sets; no GL surface or event loop.
package com.nvidia.devtech;

import android.app.Activity;

public class NvEventQueueActivity extends Activity
{
	protected boolean wantsMultitouch = false;
	protected boolean supportPauseResume = false;
	protected boolean trapBackButton = false;

	/**
	 * While trapBackButton is set, Back does not finish the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (!trapBackButton)
			super.onBackPressed();
	}
}
