// Stand-in for the Tapjoy SDK's connection (outside code, served by no registry). The offer service
// is not rebuilt: the point balance is kept in memory, and each request answers its notifier at once.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	private static final String TAG = "TapjoyConnect";
	private static final String CURRENCY = "Points";
	private static TapjoyConnect sInstance = null;

	private int mPoints = 0;
	private int mUserDefinedColor = 0;
	private TJCVirtualGoods.FocusListener mFocusListener = null;
	private TapjoyEarnedPointsNotifier mEarnedPointsNotifier = null;

	public static void requestTapjoyConnect(Context context, String appID, String secretKey)
	{
		Log.i(TAG, "requestTapjoyConnect " + appID);
		sInstance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sInstance;
	}

	public void setUserDefinedColor(int color)
	{
		mUserDefinedColor = color;
	}

	public void setFocusListener(TJCVirtualGoods.FocusListener listener)
	{
		mFocusListener = listener;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier)
	{
		mEarnedPointsNotifier = notifier;
	}

	/**
	 * The offer wall is not rebuilt: showing it only takes and gives back the focus.
	 */
	public void showOffers()
	{
		Log.i(TAG, "showOffers");
		if (mFocusListener != null)
		{
			mFocusListener.onFocusLost();
			mFocusListener.onFocusGain();
		}
	}

	public void getTapPoints(TapjoyNotifier notifier)
	{
		notifier.getUpdatePoints(CURRENCY, mPoints);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier)
	{
		if (amount <= 0 || amount > mPoints)
		{
			notifier.getSpendPointsResponseFailed("Balance too low: " + mPoints + " " + CURRENCY);
			return;
		}
		mPoints -= amount;
		notifier.getSpendPointsResponse(CURRENCY, mPoints);
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier)
	{
		if (amount <= 0)
		{
			notifier.getAwardPointsResponseFailed("Invalid amount: " + amount);
			return;
		}
		mPoints += amount;
		notifier.getAwardPointsResponse(CURRENCY, mPoints);
	}
}
