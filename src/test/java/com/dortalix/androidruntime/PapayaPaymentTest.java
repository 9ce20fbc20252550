/*
 * Checks the payment screen that SlamActivity launches for the engine, and how its result gets
 * back. launchPayment starts the screen through mPapaya.launch_payment, takes the intent
 * SlamActivity started for a result, and builds MyPapayaPaymentActivity from it. returned then
 * delivers the screen's result code to SlamActivity as the system would, and get_payment_result
 * reads what the engine sees.
 */
package com.dortalix.androidruntime;

import static com.dortalix.androidruntime.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.jalvedex.core.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PapayaPaymentTest
{
	private SlamActivity slam;
	private Intent started;

	@Before
	public void setUp()
	{
		// Config's URLs are static and a test changes this one, so it is reset before every test
		// to a local port with no server.
		Config.callerReferenceUrl = "http://127.0.0.1:1/reference";
		slam = Fixtures.startSlam(SlamActivity.class, null).get();
	}

	private ActivityController<MyPapayaPaymentActivity> launchPayment()
	{
		assertTrue(slam.mPapaya.launch_payment());
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult forResult = shadowOf(slam).getNextStartedActivityForResult();
		// Checks the request code SlamActivity used; the result is later routed back with the same
		// intent.
		assertEquals(6636321, forResult.requestCode);
		started = forResult.intent;
		assertEquals(MyPapayaPaymentActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(MyPapayaPaymentActivity.class, started).setup();
	}

	private void back(MyPapayaPaymentActivity payment)
	{
		payment.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		returned(payment);
	}

	/** The screen has ended by itself; its result goes back to SlamActivity as the system hands it. */
	private void returned(MyPapayaPaymentActivity payment)
	{
		assertTrue(payment.isFinishing());
		// No data is passed, so only the result code carries the outcome.
		shadowOf(slam).receiveResult(started, shadowOf(payment).getResultCode(), null);
	}

	@Test
	public void backAbortsThePaymentAndTheResultReachesTheEngine()
	{
		// The engine reads -1 before any payment. Back gives RESULT_CANCELED, and the engine then
		// reads 0.
		assertEquals(-1, slam.mPapaya.get_payment_result());
		MyPapayaPaymentActivity payment = launchPayment().get();
		back(payment);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertEquals(0, slam.mPapaya.get_payment_result());
	}

	@Test
	public void signedUrlIsShownAndTheReturnUrlEndsTheScreenWithItsStatus() throws Exception
	{
		try (Fixtures.Server server = new Fixtures.Server())
		{
			// The reference fetched from the server must reach the signed pipeline URL as
			// callerReference.
			server.put("reference", "REF-1".getBytes());
			Config.callerReferenceUrl = server.url + "reference";
			MyPapayaPaymentActivity payment = launchPayment().get();
			WebView web = (WebView) shadowOf(payment).getContentView();
			waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
			assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Config.pipelineUrl + "?"));
			assertTrue(shadowOf(web).getLastLoadedUrl().contains("callerReference=REF-1"));
			// Other URLs load normally, and only the return URL ends the screen. Status SC leads
			// the engine to read 1.
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/"));
			assertFalse(payment.isFinishing());
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Config.returnUrl + "?status=SC"));
			returned(payment);
			assertEquals(1, slam.mPapaya.get_payment_result());

			payment = launchPayment().get();
			// A new launch resets the engine's result to -1 until the new screen answers; status A
			// then gives 0.
			assertEquals(-1, slam.mPapaya.get_payment_result());
			WebView aborted = (WebView) shadowOf(payment).getContentView();
			assertTrue(shadowOf(aborted).getWebViewClient().shouldOverrideUrlLoading(aborted, Config.returnUrl + "?status=A"));
			returned(payment);
			assertEquals(0, slam.mPapaya.get_payment_result());
		}
	}

	@Test
	public void handlerEndsTheScreenOnlyOnAbort()
	{
		MyPapayaPaymentActivity payment = launchPayment().get();
		PapMsgHandler handler = new PapMsgHandler(payment);
		// An empty message and the command "pay" are both ignored; only "abort" finishes the
		// screen.
		handler.sendMessage(handler.obtainMessage());
		Message other = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("command", "pay");
		other.setData(data);
		handler.sendMessage(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(payment.isFinishing());
		Message abort = handler.obtainMessage();
		data = new Bundle();
		data.putString("command", "abort");
		abort.setData(data);
		handler.sendMessage(abort);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(payment.isFinishing());
	}
}
