/*
 * Dispatches each Message by the "command" string in its data Bundle to the activity's
 * mBusyIndicator, mOpenFeint, mTapjoy or mPapaya member, passing along the optional "data" and
 * "moredata" strings. It acts on the activity given at construction. With null it only does the
 * base Handler's handling.
 */
package com.dortalix.androidruntime;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the UI thread the commands that the components post through
 * SlamActivity.SendCommandMessage. Unknown commands are ignored.
 */
public class SlamActivityMessageHandler extends Handler
{
	private SlamActivity	mSlamActivity = null;

	public SlamActivityMessageHandler(SlamActivity activity)
	{
		mSlamActivity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// With no activity there is nothing to dispatch to, so the message goes to the base
		// Handler.
		if(mSlamActivity == null)
		{
			super.handleMessage(msg);
			return;
		}

		// An exception from any command falls to the base handler, and the message is not retried.
		// One example is NumberFormatException when openfeint_launch gets non-numeric data.
		try 
		{
			Bundle b = msg.getData();
			// Missing keys read as null. Comparing with the literal first keeps a null command
			// from throwing, and it then matches nothing.
			String command = b.getString("command");
			String data = b.getString("data");
			String moredata = b.getString("moredata");
			if ("SHOW_BUSY".equals(command))
			{
				mSlamActivity.mBusyIndicator.show(true);
			}
			else if ("HIDE_BUSY".equals(command))
			{
				mSlamActivity.mBusyIndicator.show(false);
			}
			else if ("openfeint_initialize".equals(command))
			{
				mSlamActivity.mOpenFeint.openfeint_initialize();
			}
			else if ("openfeint_showDashboard".equals(command))
			{
				mSlamActivity.mOpenFeint.openfeint_showDashboard();
			}
			else if ("openfeint_launch".equals(command))
			{
				// data carries the integer argument as decimal text, so "3" becomes 3. moredata is
				// passed as is.
				mSlamActivity.mOpenFeint.openfeint_launch(Integer.parseInt(data), moredata);
			}
			else if ("tapjoy_QueriedTapPoints".equals(command))
			{
				mSlamActivity.mTapjoy.processResult_QueryTapPoints(data, moredata);
			}
			else if ("tapjoy_SpentTapPoints".equals(command))
			{
				mSlamActivity.mTapjoy.processResult_SpendTapPoints(data, moredata);
			}
			else if ("tapjoy_AwardedTapPoints".equals(command))
			{
				mSlamActivity.mTapjoy.processResult_AwardTapPoints(data, moredata);
			}
			else if ("tapjoy_EarnedTapPoints".equals(command))
			{
				mSlamActivity.mTapjoy.processResult_EarnedTapPoints(data, moredata);
			}
			else if ("papaya_launchPayment".equals(command))
			{
				mSlamActivity.mPapaya.papaya_launchPayment();
			}
		}
		catch (Exception e) 
		{
			super.handleMessage(msg);
		}
	}
}
