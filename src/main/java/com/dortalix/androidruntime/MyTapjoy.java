/*
 * Connects the Tapjoy SDK to native code. Requests to show offers or to query, spend or award
 * points go to the shared TapjoyConnect instance, but only after initialize has connected once;
 * before that they do nothing. The SDK replies through the notifier callbacks on this object, and
 * each callback forwards its result to SlamActivity.SendCommandMessage with a SUCCESS or FAILED
 * status and a payload. The processResult methods turn a result into a numeric id for the native
 * gotFunctionResult. LinkWithNDK passes this instance to the native side.
 */
package com.dortalix.androidruntime;

import android.util.Log;

import com.tapjoy.TJCVirtualGoods;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class MyTapjoy implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier
{
	protected SlamActivity	mSlamAndroid = null;
	/**
	 * Set only by initialize. Every request method checks it.
	 */
	private boolean			bInitialized = false;

	public MyTapjoy(SlamActivity theActivity)
	{
		mSlamAndroid = theActivity;
	}
	
	public void LinkWithNDK()
	{
		// Passes this object to native code through initializeNDK.
		this.initializeNDK(this);
	}
	
	/**
	 * Only the first call connects, so later calls are ignored even with other credentials. It
	 * always returns true, so the result doesn't report whether connecting worked.
	 */
	public boolean initialize(String appID, String secretKey)
	{
		if(!bInitialized)
		{
			TapjoyConnect.requestTapjoyConnect(mSlamAndroid, appID, secretKey);
			TapjoyConnect.getTapjoyConnectInstance().setUserDefinedColor(0x5599);
			TapjoyConnect.getTapjoyConnectInstance().setFocusListener(new ExtendedFocusListener());
			// Registering this object here is what routes earnedTapPoints calls to this class.
			TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);

	        // Set only after the SDK calls return, so an exception above leaves it false and a
	        // later call tries again.
	        bInitialized = true;
		}
		return true;
	}
	
	public void showoffers()
	{
		if(bInitialized)
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
	}
	
	public void querytappoints()
	{
		if(bInitialized)
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}
	
	public void spendtappoints(int amount)
	{
		// The reply comes back through getSpendPointsResponse or getSpendPointsResponseFailed.
		if(bInitialized)
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(amount, this);
	}
	
	public void awardtappoints(int amount)
	{
		// The reply comes back through getAwardPointsResponse or getAwardPointsResponseFailed.
		if(bInitialized)
			TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(amount, this);
	}
	
	@Override
	public void earnedTapPoints(int amount)
	{
		// Earning 25 sends command tapjoy_EarnedTapPoints with data SUCCESS and moredata "25".
		mSlamAndroid.SendCommandMessage("tapjoy_EarnedTapPoints", "SUCCESS", String.valueOf(amount));
	}
	
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal)
	{
		Log.i(  "TAPJOY_APP", "currencyName: " + currencyName);
        Log.i( "TAPJOY_APP", "pointTotal: " + pointTotal);
        
        // Currency "Gems" with a total of 40 gives "Gems(40)", which is sent as moredata with data
        // SUCCESS.
        String currencyAndAmount = currencyName + "(" + String.valueOf( pointTotal ) + ")";
		mSlamAndroid.SendCommandMessage("tapjoy_QueriedTapPoints", "SUCCESS", currencyAndAmount);
	}
	
	@Override
	public void getUpdatePointsFailed(String error)
	{
		Log.i( "TAPJOY_APP", "getTapPoints error: " + error);
		// Failures reuse the same command name with data FAILED and the error text as moredata, so
		// the receiver tells them apart by the data field.
		mSlamAndroid.SendCommandMessage("tapjoy_QueriedTapPoints", "FAILED", error);
	}
	
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal)
	{
		Log.i(   "TAPJOY_APP","getSpendPointsResponse:  Currency:" + currencyName + ", amount=" +String.valueOf( pointTotal));

		String currencyAndAmount = currencyName + "(" + String.valueOf( pointTotal ) + ")";
		mSlamAndroid.SendCommandMessage("tapjoy_SpentTapPoints", "SUCCESS", currencyAndAmount);
	}
	
	@Override
	public void getSpendPointsResponseFailed(String error)
	{
		Log.i( "TAPJOY_APP","getSpendPointsResponseFailed: " + error);		
		mSlamAndroid.SendCommandMessage("tapjoy_SpentTapPoints", "FAILED", error);
	}
	
	@Override
	public void getAwardPointsResponse(String currencyName, int pointTotal)
	{
		Log.i("TAPJOY_APP", "getAwardPointsResponse:  Currency:" + currencyName + ", amount=" +String.valueOf( pointTotal) );
		
		String currencyAndAmount = currencyName + "(" + String.valueOf( pointTotal ) + ")";
		mSlamAndroid.SendCommandMessage("tapjoy_AwardedTapPoints", "SUCCESS", currencyAndAmount);
	}
	
	@Override
	public void getAwardPointsResponseFailed(String error)
	{
		Log.i( "TAPJOY_APP", "getAwardPointsResponseFailed:" + error);
		mSlamAndroid.SendCommandMessage("tapjoy_AwardedTapPoints", "FAILED", error);
	}
	
	/**
	 * Only logs focus changes and changes no state.
	 */
	public class ExtendedFocusListener implements TJCVirtualGoods.FocusListener{

		@Override
		public void onFocusLost() 
		{
			Log.i("MYTAPJOY", "onFocusLost");
		}

		@Override
		public void onFocusGain() 
		{
			Log.i("MYTAPJOY", "onFocusGain");
		}
	}
	
	public void processResult_QueryTapPoints(String finalResult, String amountOrErrorMsg)
	{
		// Ids 10 to 13 stand for query, spend, award and earned, and the native side tells the
		// four kinds apart by this id alone.
		gotFunctionResult(10, finalResult, amountOrErrorMsg);
	}

	public void processResult_SpendTapPoints(String finalResult, String amountOrErrorMsg)
	{
		gotFunctionResult(11, finalResult, amountOrErrorMsg);
	}

	public void processResult_AwardTapPoints(String finalResult, String amountOrErrorMsg)
	{
		gotFunctionResult(12, finalResult, amountOrErrorMsg);
	}

	public void processResult_EarnedTapPoints(String finalResult, String amountOrErrorMsg)
	{
		gotFunctionResult(13, finalResult, amountOrErrorMsg);
	}

	private native void initializeNDK(MyTapjoy tapjoy);
	private native void gotFunctionResult(int functionid, String finalResult, String amountOrErrorMsg);
}
