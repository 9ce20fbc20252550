/*
 * Robolectric tests for the analytics tracker wrapper, the badge refresher, network requests and
 * payment URL building, checked largely through messages captured by ShadowLog. The log buffer is
 * cleared before each test so that each tag's list starts empty. Network tests use a local fixture
 * server and wait for callbacks delivered from background work. The payment tests set static
 * Config fields, which keep their values between tests.
 */
package com.jalvedex.core;

import static com.dortalix.androidruntime.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortalix.androidruntime.Fixtures;
import com.jalvedex.base.EntryActivity;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialCoreTest
{
	@Before
	public void setUp()
	{
		ShadowLog.clear();
	}

	private static List<String> logs(String tag)
	{
		// Keeps only the message text of each log entry for the tag, in the order logged.
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void analyticsReachTheTrackerOnlyOnceInitialised()
	{
		// Destroying first leaves the static tracker uninitialised whatever earlier tests did, so
		// this early event is dropped.
		AnalyticsTracker.destroy();
		AnalyticsTracker.trackEvent("game", "early", "none", 0);
		AnalyticsConfig.trackerAccountId = "UA-1";
		AnalyticsTracker.initialize(RuntimeEnvironment.getApplication());
		AnalyticsTracker.trackEvent("game", "start", "level1", 1);
		AnalyticsTracker.trackPageView("/home");
		AnalyticsTracker.dispatch();
		AnalyticsTracker.trackPageView("/end");
		AnalyticsTracker.destroy();
		// After destroy, neither this page view nor the dispatch reaches the log; only the three
		// calls made between initialize and destroy appear.
		AnalyticsTracker.trackPageView("/after");
		AnalyticsTracker.dispatch();
		assertEquals(List.of("UA-1 event game/start/level1/1", "UA-1 page /home", "UA-1 page /end"), logs("Tracker"));
	}

	@Test
	public void trackerFailuresAreLoggedAndSwallowed()
	{
		AnalyticsTracker.destroy();
		// A null account ID makes initialize fail; the later event then fails with an
		// IllegalStateException that is logged rather than thrown.
		AnalyticsConfig.trackerAccountId = null;
		try
		{
			AnalyticsTracker.initialize(RuntimeEnvironment.getApplication());
			AnalyticsTracker.trackEvent("game", "start", "level1", 1);
		}
		finally
		{
			// Restores the shared static state even if a call throws, so later tests see an
			// account ID and a destroyed tracker.
			AnalyticsConfig.trackerAccountId = "UA-1";
			AnalyticsTracker.destroy();
		}
		assertEquals(List.of("Failed to enable google analytics", "Failed to track event:java.lang.IllegalStateException: Tracker not started"),
				logs("Jalvedex"));
	}

	@Test
	public void badgeRefresherRefreshesTheEntryScreen()
	{
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// onDataStateChanged returns false and sets the entry activity's title to the badge text.
		assertFalse(new BadgeRefresher(activity).onDataStateChanged(new DataState()));
		assertEquals("badges 1", activity.getTitle().toString());
	}

	private static NetworkResponse[] fetch(String url) throws Exception
	{
		// Slot 0 holds a finished response and slot 1 a failed one; callbacks fill them from
		// another thread, so waitFor polls until either is set.
		NetworkResponse[] answer = new NetworkResponse[2];
		NetworkRequest request = new NetworkRequest(new URL(url), false);
		request.setDelegate(new NetworkResponse.ResponseListener()
		{
			public void connectionFinished(NetworkResponse response)
			{
				answer[0] = response;
			}

			public void connectionFailed(NetworkResponse response, int errorCode)
			{
				answer[1] = response;
				// A 404 is reported with its status code, while a connection that cannot be made
				// reports -1.
				assertEquals(url.endsWith("missing") ? 404 : -1, errorCode);
			}
		});
		request.start(true);
		waitFor(() -> answer[0] != null || answer[1] != null);
		return answer;
	}

	@Test
	public void networkRequestsFinishWithTheBodyOrFail() throws Exception
	{
		try (Fixtures.Server server = new Fixtures.Server())
		{
			server.put("news", "hello".getBytes());
			assertEquals("hello", new String(fetch(server.url + "news")[0].getData()));
			assertNull(fetch(server.url + "missing")[0]);
		}
		assertNull(fetch("http://127.0.0.1:1/news")[0]);
	}

	@Test
	public void paymentUrlCarriesTheServedReferenceAndItsSignature() throws Exception
	{
		try (Fixtures.Server server = new Fixtures.Server())
		{
			server.put("reference", "REF-9".getBytes());
			Config.callerReferenceUrl = server.url + "reference";
			SingleUsePaymentUrl payment = new SingleUsePaymentUrl();
			waitFor(payment::isInitFinish);
			// Drops the pipeline URL and the one separator character after it, leaving only the
			// query string.
			String query = payment.getUrl().substring(Config.pipelineUrl.length() + 1);
			int signatureAt = query.indexOf("&signature=");
			String signed = query.substring(0, signatureAt);
			// Each parameter must appear whole between ampersands, e.g. "&currencyCode=USD&";
			// padding both ends of the signed part lets the first and last parameters match as
			// well.
			for (String parameter : new String[] { "callerReference=REF-9", "returnURL=" + URLEncoder.encode(Config.returnUrl, "UTF-8"),
					"transactionAmount=" + Config.price, "currencyCode=USD", "paymentReason=get%20papayas", "pipelineName=SingleUse" })
				assertTrue(parameter, ("&" + signed + "&").contains("&" + parameter + "&"));
			URL pipeline = new URL(Config.pipelineUrl);
			Mac mac = Mac.getInstance("HmacSHA256");
			// Recomputes the signature as HMAC-SHA256 with the secret key over GET, host, path and
			// the signed query, each on its own line, then Base64-encodes it and URL-encodes it to
			// compare with the value after &signature=.
			mac.init(new SecretKeySpec(Config.secretKey.getBytes("UTF-8"), "HmacSHA256"));
			String expected = Base64.getEncoder().encodeToString(
					mac.doFinal(("GET\n" + pipeline.getHost() + "\n" + pipeline.getPath() + "\n" + signed).getBytes("UTF-8")));
			assertEquals(URLEncoder.encode(expected, "UTF-8"), query.substring(signatureAt + "&signature=".length()));
		}
	}

	@Test
	public void paymentReferenceIsRetriedFiveTimesTwoSecondsApart() throws Exception
	{
		// Nothing answers on port 1, so every fetch of the caller reference fails.
		Config.callerReferenceUrl = "http://127.0.0.1:1/reference";
		SingleUsePaymentUrl payment = new SingleUsePaymentUrl();
		for (int attempt = 1; attempt <= 6; attempt++)
		{
			int expected = attempt;
			// Each pass waits until the failure count equals the attempt number; the first attempt
			// runs at once, and each two-second idleFor lets the next delayed retry run.
			waitFor(() -> logs("Jalvedex").stream().filter("failed to get dada"::equals).count() == expected);
			if (attempt == 1)
			{
				// 1.9 seconds of looper time plus a real pause must not yet give a second failure,
				// which shows the retry delay is at least two seconds.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
				Thread.sleep(300);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(1, logs("Jalvedex").stream().filter("failed to get dada"::equals).count());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Six failures in all, the first attempt and five retries; then an error is logged, no
		// further attempt follows and the URL stays null.
		assertEquals(6, logs("Jalvedex").stream().filter("failed to get dada"::equals).count());
		assertTrue(logs("Jalvedex").contains("Get  CallerRefrence Error!!!"));
		assertFalse(payment.isInitFinish());
		assertNull(payment.getUrl());
	}

	@Test
	public void paymentRequestCarriesItsValues()
	{
		PaymentRequest request = new PaymentRequest();
		request.setCallerReference("REF");
		request.setCurrencyCode("USD");
		request.setSenderTokenId("TOKEN");
		request.setTransactionAmount("1.00");
		assertEquals(List.of("REF", "USD", "TOKEN", "1.00"), List.of(request.getCallerReference(), request.getCurrencyCode(),
				request.getSenderTokenId(), request.getTransactionAmount()));
	}
}
