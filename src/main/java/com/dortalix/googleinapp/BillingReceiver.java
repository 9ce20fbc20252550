package com.dortalix.googleinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's broadcasts (declared in the manifest) and hands each to the bound
 * BillingService; with none bound they are dropped, and the market notifies again.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		BillingService service = BillingService.sBoundService;
		if (service == null)
			return;
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action))
			service.checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1), Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
		else if (Consts.ACTION_NOTIFY.equals(action))
			service.getPurchaseInformation(intent.getStringExtra(Consts.NOTIFICATION_ID));
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
			service.purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
	}
}
