/*
 * Drives SlamActivity's in-app billing component under Robolectric, either with no market or with
 * a fake billing service that stands in for the market. start registers a Market stub for the
 * market's bind intent, then launches the activity, so its start-up binding reaches the stub. The
 * tests then play the market's asynchronous side by broadcasting response codes and signed
 * purchase-state changes. Each broadcast is followed by idling the main looper, so receivers have
 * run before the assertions. marketKeys installs a fresh public key in BillingService, and
 * forgetKey clears it after every test. Assertions read the component's return codes, toasts, the
 * activity's preferences and the purchase database.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.dortalix.googleinapp.BillingService;
import com.dortalix.googleinapp.Consts;
import com.dortalix.googleinapp.Consts.PurchaseState;
import com.dortalix.googleinapp.Consts.ResponseCode;
import com.dortalix.googleinapp.ResponseHandler;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Without a market, billing is unsupported. Where a test needs one, Market plays it: bound as the
 * market app's billing service, its later answers sent as the market's broadcasts, its purchase
 * data signed with the test's own key.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest
{
	/**
	 * Set by start; a second start in the same test replaces all three with a fresh activity and
	 * its component.
	 */
	private ActivityController<SlamActivity> controller;
	private SlamActivity activity;
	private GoogleInAppBilling billing;

	/** Accepts every request; each one's REQUEST_ID is its place in requests, from 1. */
	private static class Market extends IMarketBillingService.Stub
	{
		/**
		 * Every bundle received, in order; index i holds the request whose REQUEST_ID is i + 1.
		 */
		final List<Bundle> requests = new ArrayList<Bundle>();

		/**
		 * Answers synchronously with response code 0. Every method but CHECK_BILLING_SUPPORTED
		 * gets requests.size() as its REQUEST_ID, counted after adding, so the first request is 1.
		 * REQUEST_PURCHASE also gets an immutable PendingIntent that the billing code can launch
		 * as checkout.
		 */
		@Override
		public Bundle sendBillingRequest(Bundle request)
		{
			requests.add(request);
			Bundle response = new Bundle();
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
			String method = request.getString(Consts.BILLING_REQUEST_METHOD);
			if (!method.equals("CHECK_BILLING_SUPPORTED"))
				response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requests.size());
			if (method.equals("REQUEST_PURCHASE"))
				response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
						PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("checkout"), PendingIntent.FLAG_IMMUTABLE));
			return response;
		}

		/** The REQUEST_ID of the last request of that method, 0 for none. */
		long last(String method)
		{
			// Scans backwards so the newest match wins. For example, after
			// CHECK_BILLING_SUPPORTED, RESTORE_TRANSACTIONS and REQUEST_PURCHASE,
			// last("RESTORE_TRANSACTIONS") is 2. The position is returned even for
			// CHECK_BILLING_SUPPORTED, which was sent no REQUEST_ID.
			for (int id = requests.size(); id > 0; id--)
				if (method.equals(requests.get(id - 1).getString(Consts.BILLING_REQUEST_METHOD)))
					return id;
			return 0;
		}

		/** The last request of that method, null for none. */
		Bundle sent(String method)
		{
			long id = last(method);
			// Turns the 1-based id back into a list index.
			return id == 0 ? null : requests.get((int) id - 1);
		}
	}

	/**
	 * Registration must come before startSlam, because the activity binds while starting. With
	 * null nothing is registered, so the bind finds no market. The final idle lets the queued bind
	 * and support-check callbacks run.
	 */
	private void start(Market market)
	{
		if (market != null)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
					new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
		controller = Fixtures.startSlam(SlamActivity.class, null);
		activity = controller.get();
		billing = activity.mGoogleInApp;
		idle();
	}

	/**
	 * setPublicKey is static, so the key outlives the test. Clearing it keeps a later test's
	 * purchase data from being checked against this test's key.
	 */
	@After
	public void forgetKey()
	{
		BillingService.setPublicKey(null);
	}

	/**
	 * Runs the tasks queued on the main looper, so broadcast receivers and service callbacks are
	 * done before the next assertion.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static KeyPair keys() throws Exception
	{
		// Each call makes a new 1024-bit RSA pair, so two calls never share a private key.
		// theMarketCompletesARestoreAndAPurchase relies on this to sign with a key the billing
		// code does not know.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static KeyPair marketKeys() throws Exception
	{
		KeyPair keys = keys();
		// Hands BillingService the public half, as one-line Base64 of its encoded form.
		BillingService.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		return keys;
	}

	private void respond(long requestId, ResponseCode code)
	{
		// The code is sent as the enum ordinal, alongside the id of the request it answers.
		activity.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE).putExtra(Consts.INAPP_REQUEST_ID, requestId)
				.putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
		idle();
	}

	/** PURCHASE_STATE_CHANGED for one order of item, signed with key. */
	private void purchaseChanged(PrivateKey key, String item, String orderId, PurchaseState state, String notificationId) throws Exception
	{
		// The JSON is built by hand with one order, nonce fixed at 1, the app's own package name
		// and developerPayload "payload". The signature covers exactly these bytes, so any change
		// to data after signing would make verification fail.
		String data = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"" + notificationId + "\",\"orderId\":\"" + orderId
				+ "\",\"packageName\":\"com.dortalix.androidruntime\",\"productId\":\"" + item + "\",\"purchaseTime\":5,\"purchaseState\":"
				+ state.ordinal() + ",\"developerPayload\":\"payload\"}]}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		// The data string goes out unchanged, and the signature goes as unwrapped Base64 beside
		// it.
		activity.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra(Consts.INAPP_SIGNED_DATA, data)
				.putExtra(Consts.INAPP_SIGNATURE, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
		idle();
	}

	@Test
	public void withoutAMarketBillingIsUnsupported()
	{
		// Nothing is bound, so requestPurchase gives -2 with a toast, getPurchaseState gives -3,
		// and the store refuses payments.
		start(null);
		assertFalse(billing.isBillingSupported());
		assertEquals(-2, billing.requestPurchase("a"));
		assertEquals("Billing not supported", ShadowToast.getTextOfLatestToast());
		assertEquals(-3, billing.getPurchaseState("a"));
		assertFalse(activity.mStore.CanMakePayments());
	}

	@Test
	public void theMarketCompletesARestoreAndAPurchase() throws Exception
	{
		KeyPair keys = marketKeys();
		Market market = new Market();
		start(market);
		assertTrue(billing.isBillingSupported());
		assertTrue(activity.mStore.CanMakePayments());
		// On a first start the component restores transactions by itself. Answering that request
		// with RESULT_OK is what sets googleinapp_db_initialized.
		assertEquals("Restoring transaction", ShadowToast.getTextOfLatestToast());
		respond(market.last("RESTORE_TRANSACTIONS"), ResponseCode.RESULT_OK);
		assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("googleinapp_db_initialized", false));

		// The purchase request goes to the market with the item id, and its PendingIntent is
		// launched. The item then reads -1 while it is pending.
		assertEquals(1, billing.requestPurchase("a"));
		assertEquals("a", market.sent("REQUEST_PURCHASE").getString(Consts.BILLING_REQUEST_ITEM_ID));
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(-1, billing.getPurchaseState("a"));
		// A notification makes the component ask for purchase information, passing the
		// notification id and a nonce.
		activity.sendBroadcast(new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, "n1"));
		idle();
		assertArrayEquals(new String[] { "n1" }, market.sent("GET_PURCHASE_INFORMATION").getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS));
		assertTrue(market.sent("GET_PURCHASE_INFORMATION").containsKey(Consts.BILLING_REQUEST_NONCE));

		// Signed with a fresh key the market never published: the state stays -1 and nothing is
		// confirmed.
		purchaseChanged(keys().getPrivate(), "a", "order1", PurchaseState.PURCHASED, "n1");
		assertEquals(-1, billing.getPurchaseState("a"));
		assertNull(market.sent("CONFIRM_NOTIFICATIONS"));
		// With the published key the state becomes 2 and the notification id is confirmed back to
		// the market.
		purchaseChanged(keys.getPrivate(), "a", "order1", PurchaseState.PURCHASED, "n1");
		assertEquals(2, billing.getPurchaseState("a"));
		assertArrayEquals(new String[] { "n1" }, market.sent("CONFIRM_NOTIFICATIONS").getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS));
		// The order is stored in purchase.db's history table, keyed by its orderId.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("purchase.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery("SELECT productId, state, developerPayload FROM history WHERE _id = ?", new String[] { "order1" });
		assertTrue(row.moveToFirst());
		assertEquals("a", row.getString(0));
		assertEquals(PurchaseState.PURCHASED.ordinal(), row.getInt(1));
		assertEquals("payload", row.getString(2));
		row.close();
		db.close();

		// Because the initialized preference is now set, the second start sends no new
		// RESTORE_TRANSACTIONS, and the newest one keeps its id.
		long restore = market.last("RESTORE_TRANSACTIONS");
		start(market);
		assertTrue(billing.isBillingSupported());
		assertEquals(restore, market.last("RESTORE_TRANSACTIONS"));
	}

	@Test
	public void theMarketsAnswersSetThePurchaseState() throws Exception
	{
		KeyPair keys = marketKeys();
		Market market = new Market();
		start(market);
		long restore = market.last("RESTORE_TRANSACTIONS");
		// A failed restore leaves the preference unset, so the next start restores again, with a
		// higher id.
		respond(restore, ResponseCode.RESULT_ERROR);
		assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("googleinapp_db_initialized", false));
		start(market);
		assertTrue(market.last("RESTORE_TRANSACTIONS") > restore);

		assertEquals(1, billing.requestPurchase("a"));
		// While "a" is pending, a request for "b" is refused with -4, and "b" then reads -3.
		assertEquals(-4, billing.requestPurchase("b"));
		assertEquals(-3, billing.getPurchaseState("b"));
		respond(market.last("REQUEST_PURCHASE"), ResponseCode.RESULT_OK);
		// A purchase change for another item leaves "a" at -1.
		purchaseChanged(keys.getPrivate(), "b", "order0", PurchaseState.PURCHASED, "n0");
		assertEquals(-1, billing.getPurchaseState("a"));
		// Traced pairs: REFUNDED gives 3 and CANCELED gives -5. After each, a new request for "a"
		// is accepted again with 1.
		Object[][] states = { { PurchaseState.REFUNDED, 3 }, { PurchaseState.CANCELED, -5 } };
		for (Object[] state : states)
		{
			purchaseChanged(keys.getPrivate(), "a", "order2", (PurchaseState) state[0], "n2");
			assertEquals(state[1], billing.getPurchaseState("a"));
			assertEquals(1, billing.requestPurchase("a"));
		}
		// Each code answers the newest REQUEST_PURCHASE, so the request just made in the previous
		// round is the one resolved. For example, RESULT_ITEM_UNAVAILABLE gives -7.
		Object[][] responses = { { ResponseCode.RESULT_USER_CANCELED, -5 }, { ResponseCode.RESULT_ITEM_UNAVAILABLE, -7 },
				{ ResponseCode.RESULT_BILLING_UNAVAILABLE, -2 }, { ResponseCode.RESULT_DEVELOPER_ERROR, 0 } };
		for (Object[] response : responses)
		{
			respond(market.last("REQUEST_PURCHASE"), (ResponseCode) response[0]);
			assertEquals(response[1], billing.getPurchaseState("a"));
			assertEquals(1, billing.requestPurchase("a"));
		}
	}

	@Test
	public void observerFollowsTheActivityLife()
	{
		start(null);
		// While the activity is stopped, a support report leaves isBillingSupported false; after
		// start the same report turns it true.
		controller.pause().stop();
		ResponseHandler.checkBillingSupportedResponse(true);
		idle();
		assertFalse(billing.isBillingSupported());
		controller.start();
		ResponseHandler.checkBillingSupportedResponse(true);
		idle();
		assertTrue(billing.isBillingSupported());
		// After destroy, requestPurchase gives -2 even though support was reported just before.
		controller.resume().pause().stop().destroy();
		assertEquals(-2, billing.requestPurchase("a"));
	}
}
