/*
 * A Handler that finishes the payment activity. A message whose bundle command is "abort" calls
 * returnPaymentResult, and any other command is ignored.
 */
package com.dortalix.androidruntime;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class PapMsgHandler extends Handler 
{
	private MyPapayaPaymentActivity		mActivityPayment = null;
	
	public PapMsgHandler(MyPapayaPaymentActivity activity) 
	{
		mActivityPayment = activity;
	}

	@Override
	public void handleMessage(Message msg) 
	{
		// With no activity, the message goes to the base Handler, whose handleMessage does
		// nothing.
		if(mActivityPayment == null)
		{
			super.handleMessage(msg);
			return;
		}

		try 
		{
			Bundle b = msg.getData();
			String command = b.getString("command");
			// Putting the constant first makes a missing command compare as false instead of
			// throwing.
			if ("abort".equals(command))
			{
				mActivityPayment.returnPaymentResult();
			}
		}
		catch (Exception e) 
		{
            super.handleMessage(msg);
		}
	}
}
