/*
 * Base class an app extends to receive billing results. ResponseHandler calls post to move each
 * callback onto the Handler given at construction, so the abstract methods run on that Handler's
 * thread. The Activity is used only to launch the market's checkout PendingIntent.
 */
package com.dortalix.googleinapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the market's answers from ResponseHandler. Each callback is delivered on the
 * observer's Handler.
 */
public abstract class PurchaseObserver
{
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * quantity is the number of the product's orders now in the PURCHASED state, as counted by
	 * PurchaseDatabase, not an amount within this order.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable runnable)
	{
		mHandler.post(runnable);
	}

	/**
	 * Starts the market's checkout screen for a purchase request.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try
		{
			// The zero arguments add no intent flags. If sending fails it is only logged: the
			// checkout screen does not appear and no callback follows.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			Log.e("PurchaseObserver", "error starting activity", e);
		}
	}
}
