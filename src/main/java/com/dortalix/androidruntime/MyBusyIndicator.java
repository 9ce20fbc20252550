/*
 * Shows or hides a spinner progress dialog and passes busy and back-button requests from native
 * code on to SlamActivity; LinkWithNDK registers this object with native code only once.
 */
package com.dortalix.androidruntime;

import android.app.ProgressDialog;

public class MyBusyIndicator
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;
	private ProgressDialog mBusyDialog = null;

	public MyBusyIndicator(SlamActivity app)
	{
		mSlamAndroid = app;
	}

	public void LinkWithNDK()
	{
		if (!bInitialized)
		{
			initializeNDK(this);
			bInitialized = true;
		}
	}
	
	public void show(boolean bShow )
	{
		// Hiding drops the dialog reference, so the next show(true) builds a new dialog, while
		// show(true) with a dialog already present does nothing.
		if (bShow == false )
		{
			if ( mBusyDialog != null)
			{
				if (mBusyDialog.isShowing())
				{
					mBusyDialog.dismiss();
				}
			mBusyDialog = null;
			}
		}
		else
		{
			if ( mBusyDialog == null)
			{
				mBusyDialog = ProgressDialog.show(mSlamAndroid, "PLEASE WAIT", "Loading game GFX...", true);
				mBusyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		}
	}
	
	private void showBusy()
	{
		// The busy indicator is not shown here directly; the request is passed on as a command message.
		mSlamAndroid.SendCommandMessage("SHOW_BUSY");
	}

	
	private void hideBusy()
	{
		// Like showBusy, this only sends a command message to the activity.
		mSlamAndroid.SendCommandMessage("HIDE_BUSY");
	}
	
	private void trapSystemBackButton(boolean bTrapIt)
	{
		mSlamAndroid.trapSystemBackButton( bTrapIt );
	}
	
	private native void initializeNDK(MyBusyIndicator busyindicator);
}
