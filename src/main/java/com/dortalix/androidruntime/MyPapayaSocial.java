package com.dortalix.androidruntime;

import android.app.Activity;
import android.content.Intent;

import com.jalvedex.core.ResourceStrings;

/**
 * The engine's bridge to the social SDK's payment. launch_payment queues papaya_launchPayment, which
 * opens MyPapayaPaymentActivity; its result code comes back through papaya_paymentComplete.
 * get_payment_result answers -1 before any screen has returned, 1 paid, 0 not paid.
 */
public class MyPapayaSocial
{
	public static final int PAYMENT_REQUEST = 6636321;

	private SlamActivity mSlamAndroid = null;
	// -1 until a payment screen has returned, then 1 paid or 0 not paid
	private int mPaymentResult = -1;

	public MyPapayaSocial(SlamActivity app)
	{
		mSlamAndroid = app;
		ResourceStrings.setApplicationContext(app.getApplicationContext());
	}

	public void LinkWithNDK()
	{
		initializeNDK(this);
	}

	public boolean launch_payment()
	{
		mPaymentResult = -1;
		return mSlamAndroid.SendCommandMessage("papaya_launchPayment");
	}

	public void papaya_launchPayment()
	{
		mSlamAndroid.startActivityForResult(new Intent(mSlamAndroid, MyPapayaPaymentActivity.class), PAYMENT_REQUEST);
	}

	public void papaya_paymentComplete(int resultCode)
	{
		mPaymentResult = resultCode == Activity.RESULT_OK ? 1 : 0;
	}

	public int get_payment_result()
	{
		return mPaymentResult;
	}

	private native void initializeNDK(MyPapayaSocial papaya);
}
