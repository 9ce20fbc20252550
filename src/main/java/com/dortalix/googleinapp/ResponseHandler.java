/*
 * Holds at most one observer in a static field. register replaces any earlier observer, and
 * unregister clears the field only if the given observer is still the registered one, so a late
 * unregister cannot drop a newer observer. Each answer reads the field under the class lock and,
 * when an observer is set, posts the matching callback. With none set, the answer is lost.
 */
package com.dortalix.googleinapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Where the market's answers enter: each is handed to the registered PurchaseObserver on its
 * Handler. A purchase state change is recorded in the PurchaseDatabase first.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	public static synchronized void checkBillingSupportedResponse(final boolean supported)
	{
		// Copied to a final local so the Runnable calls the observer seen now, even if another is
		// registered before it runs.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.post(new Runnable()
			{
				public void run()
				{
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		// Unlike the other answers this is not posted: the checkout starts on the calling thread.
		if (sPurchaseObserver != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId, String orderId, final long purchaseTime, final String developerPayload)
	{
		// The record is written before and outside the class lock. It is kept even when no
		// observer is registered, and other answers do not wait on the write.
		PurchaseDatabase db = new PurchaseDatabase(context);
		// quantity counts the product's purchased orders after this update. For example, a refund
		// of one of two purchased orders gives 1.
		final int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		synchronized (ResponseHandler.class)
		{
			final PurchaseObserver observer = sPurchaseObserver;
			if (observer != null)
			{
				observer.post(new Runnable()
				{
					public void run()
					{
						observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
					}
				});
			}
		}
	}

	/**
	 * Overloaded by request type: RequestPurchase and RestoreTransactions each pick their own
	 * overload, which leads to the matching observer callback.
	 */
	public static synchronized void responseCodeReceived(Context context, final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.post(new Runnable()
			{
				public void run()
				{
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(Context context, final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
		{
			observer.post(new Runnable()
			{
				public void run()
				{
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
