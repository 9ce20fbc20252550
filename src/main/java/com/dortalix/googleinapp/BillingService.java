package com.dortalix.googleinapp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * Sends billing requests to the market's billing service, binding to it on the first request.
 * Requests made while it is not connected wait in a queue. When the binding connects without a
 * market, each waiting request is answered RESULT_SERVICE_UNAVAILABLE.
 */
public class BillingService implements ServiceConnection
{
	private static final String TAG = "BillingService";

	private Context mContext = null;
	private IMarketBillingService mService = null;
	private boolean mBound = false;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	public void setContext(Context context)
	{
		mContext = context;
	}

	abstract class BillingRequest
	{
		/**
		 * Runs now when the market is connected, else queues and binds. False when the market
		 * cannot be bound.
		 */
		public boolean runRequest()
		{
			if (mService != null)
				return runNow();
			if (mBound || bindToMarketBillingService())
			{
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runNow()
		{
			try
			{
				run();
				return true;
			}
			catch (RemoteException e)
			{
				Log.w(TAG, "remote billing service crashed", e);
				mService = null;
				responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
				return false;
			}
		}

		protected Bundle makeRequestBundle(String method)
		{
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		protected abstract void run() throws RemoteException;

		protected abstract void responseCodeReceived(Consts.ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest
	{
		@Override
		protected void run() throws RemoteException
		{
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload)
		{
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected void run() throws RemoteException
		{
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null)
			{
				responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
				return;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest
	{
		@Override
		protected void run() throws RemoteException
		{
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, new SecureRandom().nextLong());
			Bundle response = mService.sendBillingRequest(request);
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			// RESULT_OK here only means the request was accepted; the restore's answer comes later
			if (responseCode != Consts.ResponseCode.RESULT_OK)
				responseCodeReceived(responseCode);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	private boolean bindToMarketBillingService()
	{
		try
		{
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE);
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "Security exception: " + e);
			mBound = false;
		}
		return mBound;
	}

	public boolean checkBillingSupported()
	{
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	public void unbind()
	{
		if (mBound)
		{
			mContext.unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mService = IMarketBillingService.Stub.asInterface(service);
		while (!mPendingRequests.isEmpty())
		{
			BillingRequest request = mPendingRequests.removeFirst();
			if (mService != null)
				request.runNow();
			else
				request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		mService = null;
	}
}
