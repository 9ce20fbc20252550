package com.dortalix.googleinapp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends billing requests to the market's billing service, binding to it on the first request.
 * Requests made while it is not connected wait in a queue. When the binding connects without a
 * market, each waiting request is answered RESULT_SERVICE_UNAVAILABLE. A request that the market
 * accepts is kept under its REQUEST_ID until the market's RESPONSE_CODE broadcast, which
 * BillingReceiver hands to the bound service with the market's other broadcasts.
 */
public class BillingService implements ServiceConnection
{
	private static final String TAG = "BillingService";

	// The service that the market's broadcasts go to: the one bound last
	static BillingService sBoundService = null;
	// Base64 of the app's X.509 public key; without it no purchase data verifies
	private static String sPublicKey = null;

	private Context mContext = null;
	private IMarketBillingService mService = null;
	private boolean mBound = false;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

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

		/**
		 * Sends the request, keeping it under the REQUEST_ID that the market answers with.
		 */
		protected Bundle send(Bundle request) throws RemoteException
		{
			Bundle response = mService.sendBillingRequest(request);
			if (response.containsKey(Consts.BILLING_RESPONSE_REQUEST_ID))
				mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
			return response;
		}

		protected abstract void run() throws RemoteException;

		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		@Override
		protected void run() throws RemoteException
		{
			Bundle response = send(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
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
			Bundle response = send(request);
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
			Bundle response = send(request);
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

	/**
	 * GET_PURCHASE_INFORMATION or CONFIRM_NOTIFICATIONS for the market's notification ids.
	 */
	class NotificationRequest extends BillingRequest
	{
		private final String mMethod;
		private final String[] mNotifyIds;

		NotificationRequest(String method, String[] notifyIds)
		{
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		@Override
		protected void run() throws RemoteException
		{
			Bundle request = makeRequestBundle(mMethod);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			if (mMethod.equals("GET_PURCHASE_INFORMATION"))
				request.putLong(Consts.BILLING_REQUEST_NONCE, new SecureRandom().nextLong());
			send(request);
		}
	}

	private boolean bindToMarketBillingService()
	{
		try
		{
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE);
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (mBound)
				sBoundService = this;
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
		if (sBoundService == this)
			sBoundService = null;
		mService = null;
	}

	/**
	 * Sets the app's public key, Base64 of its X.509 form.
	 */
	public static void setPublicKey(String base64PublicKey)
	{
		sPublicKey = base64PublicKey;
	}

	/**
	 * The market's final answer to a request that it accepted.
	 */
	void checkResponseCode(long requestId, Consts.ResponseCode responseCode)
	{
		BillingRequest request = mSentRequests.remove(requestId);
		if (request != null)
			request.responseCodeReceived(responseCode);
	}

	/**
	 * A purchase changed: asks the market for it.
	 */
	void getPurchaseInformation(String notifyId)
	{
		new NotificationRequest("GET_PURCHASE_INFORMATION", new String[] { notifyId }).runRequest();
	}

	/**
	 * The market's signed purchase data. Once its signature verifies, each order is recorded and
	 * reported through ResponseHandler, and the notification ids are confirmed.
	 */
	void purchaseStateChanged(String signedData, String signature)
	{
		if (!verify(signedData, signature))
		{
			Log.w(TAG, "purchase data does not verify; dropped");
			return;
		}
		try
		{
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			ArrayList<String> notifyIds = new ArrayList<String>();
			for (int i = 0; orders != null && i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"),
						order.optString("orderId", ""), order.getLong("purchaseTime"), order.optString("developerPayload", null));
				if (order.has("notificationId"))
					notifyIds.add(order.getString("notificationId"));
			}
			if (!notifyIds.isEmpty())
				new NotificationRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "purchase data is not JSON", e);
		}
	}

	/**
	 * True when signature is Base64 of signedData's SHA1withRSA signature under the app's public key.
	 */
	private static boolean verify(String signedData, String signature)
	{
		if (sPublicKey == null || signedData == null || signature == null)
			return false;
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(sPublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.w(TAG, "signature check failed", e);
			return false;
		}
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
