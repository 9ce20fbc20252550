/*
 * Runs in-app purchases for the game: it starts one purchase at a time and turns billing callbacks
 * into integer status codes, which callers poll with getPurchaseState. The constructor wires a
 * BillingService, a PurchaseDatabase and an inner observer registered with ResponseHandler. The
 * observer's callbacks write the shared volatile fields bPurchaseInProgress, purchaseState and
 * purchaseUID, and requestPurchase and getPurchaseState read them. Billing becomes usable only
 * after onBillingSupported(true) arrives, which also triggers a one-time restore of past
 * transactions.
 */
package com.dortalix.androidruntime;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dortalix.googleinapp.BillingService;
import com.dortalix.googleinapp.Consts;
import com.dortalix.googleinapp.PurchaseDatabase;
import com.dortalix.googleinapp.PurchaseObserver;
import com.dortalix.googleinapp.ResponseHandler;

public class GoogleInAppBilling
{
	private SlamActivity mSlamAndroid = null;
	private boolean bInitialized = false;
	private SlamPurchaseObserver mSlamPurchaseObserver = null;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private Handler mHandler = null;

	/**
	 * Volatile because the observer callbacks write these fields and the polling methods read
	 * them, possibly on different threads. The value -3 means no purchase has been requested yet.
	 */
	private volatile boolean bPurchaseInProgress = false;
	private volatile int purchaseState = -3;
	private volatile String purchaseUID = "";
	
	/**
	 * Static, so all instances share it; only onBillingSupported(true) sets it to true, so
	 * requestPurchase returns -2 until that callback has arrived.
	 */
	private static volatile boolean bBillingIsSupported = false;
	private static final String TAG = "com.dortalix.googleinapp";
	private static final String DB_INITIALIZED = "googleinapp_db_initialized";

	/**
	 * Sets up the billing service and registers the purchase observer.
	 */
	public GoogleInAppBilling(SlamActivity app)
	{
		mSlamAndroid = app;
		
		// Created here so it is bound to the looper of the thread running the constructor; it is
		// then handed to the observer.
		mHandler = new Handler();
		mSlamPurchaseObserver = new SlamPurchaseObserver(mHandler);

		mBillingService = new BillingService();
		mBillingService.setContext(mSlamAndroid);
		mPurchaseDatabase = new PurchaseDatabase(mSlamAndroid);

		ResponseHandler.register(mSlamPurchaseObserver);

		if (!mBillingService.checkBillingSupported())
		{
			bBillingIsSupported = false;
			Log.d(TAG, "BilingService: Cannot Connect ID");
		}

	}

	/**
	 * Restores only while the DB_INITIALIZED preference is false; that flag is set only after a
	 * restore returns RESULT_OK, so a failed restore is tried again the next time billing is
	 * reported supported.
	 */
	private void restoreDatabase()
	{
		SharedPreferences prefs = mSlamAndroid.getPreferences(Activity.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized)
		{
			mBillingService.restoreTransactions();
			Toast.makeText(mSlamAndroid, "Restoring transaction", Toast.LENGTH_LONG).show();
		}
	}

	public void onStart()
	{
		if (mSlamPurchaseObserver != null)
		{
			ResponseHandler.register(mSlamPurchaseObserver);
		}
	}

	public void onStop()
	{
		if (mSlamPurchaseObserver != null)
		{
			ResponseHandler.unregister(mSlamPurchaseObserver);
		}
	}

	public void onDestroy()
	{
		if (mPurchaseDatabase != null)
			mPurchaseDatabase.close();

		if (mBillingService != null)
			mBillingService.unbind();
		
		// After this the service is null, so a later requestPurchase, with billing still flagged
		// as supported, throws inside its try block and returns -2.
		mPurchaseDatabase = null;
		mBillingService = null;
	}

	private class SlamPurchaseObserver extends PurchaseObserver
	{
		public SlamPurchaseObserver(Handler handler)
		{
			super(mSlamAndroid, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			Log.i(TAG, "supported: " + supported);
			if (supported)
			{
				restoreDatabase();
				bBillingIsSupported = true;
			}
			else
			{
				bBillingIsSupported = false;
			}
		}		

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
		{
			int count = 0;
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			
			// Only the item named in the current requestPurchase is acted on; notifications for
			// any other item leave the state and the in-progress flag untouched.
			if ( purchaseUID.compareTo(itemId) != 0 )
			{
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState + " IGNORING - NOT THE CORRECT itemID");
				return;
			}
			
			// The parameter shadows the field of the same name, hence the GoogleInAppBilling.this
			// qualifier below. Every state handled here ends the purchase.
			if (purchaseState == Consts.PurchaseState.PURCHASED)
			{
				GoogleInAppBilling.this.purchaseState = 2; // payment received
				bPurchaseInProgress = false;
			}
			else if (purchaseState == Consts.PurchaseState.CANCELED)
			{
				GoogleInAppBilling.this.purchaseState = -5; // payment cancelled
				bPurchaseInProgress = false;
			}
			else if (purchaseState == Consts.PurchaseState.REFUNDED )
			{
				GoogleInAppBilling.this.purchaseState = 3; // payment refunded
				bPurchaseInProgress = false;
			}
			else
			{
				GoogleInAppBilling.this.purchaseState = 0; // payment failed
				bPurchaseInProgress = false;
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{
			int count = 0;
			Log.d(TAG, new StringBuilder(String.valueOf(request.mProductId)).append(": ").append(responseCode).toString());
			// RESULT_OK keeps the purchase in progress with state -1, and the final result arrives
			// later through onPurchaseStateChange; every other code ends the purchase here.
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Log.i(TAG, "purchase was successfully sent to server");
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
				Log.i(TAG, "user canceled purchase");
				GoogleInAppBilling.this.purchaseState = -5; // payment cancelled
				bPurchaseInProgress = false;
			}
			else if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE)
			{
				Log.i(TAG, "billing not available");
				GoogleInAppBilling.this.purchaseState = -2; // billing unavailable
				bPurchaseInProgress = false;
			}
			else if (responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE)
			{
				Log.i(TAG, "billing item not available");
				GoogleInAppBilling.this.purchaseState = -7; // item unavailable
				bPurchaseInProgress = false;
			}
			else
			{
				Log.i(TAG, "purchase failed");
				GoogleInAppBilling.this.purchaseState = 0; // payment failed
				bPurchaseInProgress = false;
			}			
 		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Log.d(TAG, "completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = mSlamAndroid.getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else
			{
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

// ////////////////////////////////////////////////////////////////////////
// Public Interface for other Classes to call
	public  int requestPurchase(String uID)
	{
		int retVal = 1; // payment processed
		
		try
		{
			// Example: after requestPurchase("a") succeeds, a second call for any item returns -4
			// until a callback clears the flag.
			if( bPurchaseInProgress == true  )
			{
				retVal = -4; // purchase already in progress
			}
			else if( bBillingIsSupported && mBillingService.requestPurchase(uID, null) )
			{
				bPurchaseInProgress = true;
				purchaseState = -1; // payment state unknown
				purchaseUID = uID;
			}
			else
			{
				Log.d(TAG, "Billing not supported");
				Toast.makeText(mSlamAndroid, "Billing not supported", Toast.LENGTH_LONG).show();
				retVal = -2; // billing unavailable
			}
		}
		catch (Exception e)
		{
			retVal = -2; // billing unavailable
		}
		return retVal;
	}

	/**
	 * Example: while "a" is in progress, getPurchaseState("b") returns -3 and
	 * getPurchaseState("a") returns the live state, starting at -1. Once no purchase is in
	 * progress, the last stored state is returned for any uID, so after "a" is bought
	 * getPurchaseState("b") also returns 2. An exception, such as a null uID reaching compareTo,
	 * yields 0.
	 */
	public  int getPurchaseState(String uID)
	{
		int retVal = -3;
	
		try
		{
			if( bPurchaseInProgress == true )
			{
				if( purchaseUID != null && purchaseUID.length() > 0 && purchaseUID.compareTo(uID) != 0 )
				{
					retVal = -3; // another item is being purchased
				}
				else
				{
					retVal = purchaseState;
				}
			}
			else
			{
				retVal = purchaseState;
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, "ERROR: getPurchaseState - " + e.getMessage() );
			retVal = 0;
		}
	
		return retVal;
	}

	public boolean isBillingSupported()
	{
		return bBillingIsSupported;
	}	

}
