package com.dortalix.androidruntime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dortalix.googleinapp.BillingService;
import com.dortalix.googleinapp.Consts.PurchaseState;
import com.dortalix.googleinapp.Consts.ResponseCode;
import com.dortalix.googleinapp.ResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * No market answers here; where a test needs one, its own calls into ResponseHandler play it.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest
{
	private ActivityController<SlamActivity> controller;
	private SlamActivity activity;
	private GoogleInAppBilling billing;

	@Before
	public void setUp()
	{
		controller = Fixtures.startSlam(SlamActivity.class, null);
		activity = controller.get();
		billing = activity.mGoogleInApp;
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BillingService.RequestPurchase request(String item)
	{
		return new BillingService().new RequestPurchase(item, null);
	}

	@Test
	public void withoutAMarketBillingIsUnsupported()
	{
		assertFalse(billing.isBillingSupported());
		assertEquals(-2, billing.requestPurchase("a"));
		assertEquals("Billing not supported", ShadowToast.getTextOfLatestToast());
		assertEquals(-3, billing.getPurchaseState("a"));
		assertFalse(activity.mStore.CanMakePayments());
	}

	@Test
	public void marketAnswersDriveThePurchaseState()
	{
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		ResponseHandler.checkBillingSupportedResponse(true);
		idle();
		assertTrue(billing.isBillingSupported());
		assertTrue(activity.mStore.CanMakePayments());
		assertEquals("Restoring transaction", ShadowToast.getTextOfLatestToast());
		ResponseHandler.responseCodeReceived(activity, new BillingService().new RestoreTransactions(), ResponseCode.RESULT_ERROR);
		idle();
		assertFalse(prefs.getBoolean("googleinapp_db_initialized", false));
		ResponseHandler.responseCodeReceived(activity, new BillingService().new RestoreTransactions(), ResponseCode.RESULT_OK);
		idle();
		assertTrue(prefs.getBoolean("googleinapp_db_initialized", false));
		int toasts = ShadowToast.shownToastCount();
		ResponseHandler.checkBillingSupportedResponse(true);
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		assertEquals(1, billing.requestPurchase("a"));
		assertEquals(-1, billing.getPurchaseState("a"));
		assertEquals(-4, billing.requestPurchase("b"));
		assertEquals(-3, billing.getPurchaseState("b"));
		ResponseHandler.responseCodeReceived(activity, request("a"), ResponseCode.RESULT_OK);
		ResponseHandler.purchaseResponse(activity, PurchaseState.PURCHASED, "b", "order0", 1L, null);
		idle();
		assertEquals(-1, billing.getPurchaseState("a"));
		ResponseHandler.purchaseResponse(activity, PurchaseState.PURCHASED, "a", "order1", 2L, "payload");
		idle();
		assertEquals(2, billing.getPurchaseState("a"));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("purchase.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery("SELECT productId, state FROM history WHERE _id = ?", new String[] { "order1" });
		assertTrue(row.moveToFirst());
		assertEquals("a", row.getString(0));
		assertEquals(PurchaseState.PURCHASED.ordinal(), row.getInt(1));
		row.close();
		db.close();

		Object[][] states = { { PurchaseState.REFUNDED, 3 }, { PurchaseState.CANCELED, -5 } };
		for (Object[] state : states)
		{
			assertEquals(1, billing.requestPurchase("a"));
			ResponseHandler.purchaseResponse(activity, (PurchaseState) state[0], "a", "order2", 3L, null);
			idle();
			assertEquals(state[1], billing.getPurchaseState("a"));
		}
		Object[][] responses = { { ResponseCode.RESULT_USER_CANCELED, -5 }, { ResponseCode.RESULT_ITEM_UNAVAILABLE, -7 },
				{ ResponseCode.RESULT_BILLING_UNAVAILABLE, -2 }, { ResponseCode.RESULT_DEVELOPER_ERROR, 0 } };
		for (Object[] response : responses)
		{
			assertEquals(1, billing.requestPurchase("a"));
			ResponseHandler.responseCodeReceived(activity, request("a"), (ResponseCode) response[0]);
			idle();
			assertEquals(response[1], billing.getPurchaseState("a"));
		}
	}

	@Test
	public void observerFollowsTheActivityLife()
	{
		controller.pause().stop();
		ResponseHandler.checkBillingSupportedResponse(true);
		idle();
		assertFalse(billing.isBillingSupported());
		controller.start();
		ResponseHandler.checkBillingSupportedResponse(true);
		idle();
		assertTrue(billing.isBillingSupported());
		controller.resume().pause().stop().destroy();
		assertEquals(-2, billing.requestPurchase("a"));
	}
}
