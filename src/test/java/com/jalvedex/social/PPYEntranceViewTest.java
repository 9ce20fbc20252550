/*
 * Robolectric tests for PPYEntranceView, a banner that shows a welcome line, cycles news messages
 * fetched from a local fixture server and loads an avatar for the session's UID. setUp points
 * ServerConfig at the server, serves the three-message NEWS body again, clears the request log and
 * resets the static rotation index to 0, because that index outlives each view. tick advances
 * looper time. Fetches finish on other threads and are awaited with waitFor or short sleeps. Taps
 * are read back as the next intent the application started.
 */
package com.jalvedex.social;

import static com.dortalix.androidruntime.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalix.androidruntime.Fixtures;
import com.jalvedex.core.NetworkResponse;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.ResourceStrings;
import com.jalvedex.core.ServerConfig;
import com.jalvedex.core.WelcomeManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PPYEntranceViewTest
{
	/**
	 * Entries 0 and 2 name a tab and entry 1 a URL; which field is filled decides what a tap on
	 * that message opens.
	 */
	private static final String NEWS = "[{\"message\":\"zero\",\"tabname\":\"friends\",\"url\":\"\"},"
			+ "{\"message\":\"one\",\"tabname\":\"\",\"url\":\"static_news\"},{\"message\":\"two\",\"tabname\":\"scores\",\"url\":\"\"}]";
	private static Fixtures.Server server;
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new Fixtures.Server();
		// The avatar is the app's icon read from the source tree, so the view has a real image to
		// decode.
		server.put("avatar", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
	}

	@AfterClass
	public static void stopServer()
	{
		server.close();
	}

	@Before
	public void setUp() throws Exception
	{
		ResourceStrings.setApplicationContext(RuntimeEnvironment.getApplication());
		ServerConfig.webBaseUrl = server.url;
		server.put("bannernews", NEWS.getBytes());
		server.requests.clear();
		// currentIndex is static, so it is reset before each view is built.
		PPYEntranceView.currentIndex = 0;
		WelcomeManager.getInstance().setForceShowWelcome(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Whether the switcher holds that text and the rotation stands at its index. Robolectric's
	 * ViewSwitcher always hands out its second view as the next one, so the text is looked for in
	 * both.
	 */
	private static boolean shows(PPYEntranceView view, String text, int index)
	{
		for (int i = 0; i < view.getSw().getChildCount(); i++)
			if (((TextView) view.getSw().getChildAt(i)).getText().toString().equals(text))
				return PPYEntranceView.currentIndex == index;
		return false;
	}

	private static void tick(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private Intent tap(PPYEntranceView view)
	{
		view.getSw().performClick();
		// The click starts an activity; the shadow application hands back that intent, or null if
		// none was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bannerShowsWelcomeThenLoadsAvatarAndNews() throws Exception
	{
		PPYSession.getInstance().setUID(7);
		PPYEntranceView view = new PPYEntranceView(activity);
		// The welcome string shows first at index 0; after the fetch, the rotation moves to
		// message one at index 1.
		assertTrue(shows(view, RuntimeEnvironment.getApplication().getString(com.dortalix.androidruntime.R.string.papaya_welcome), 0));
		waitFor(() -> shows(view, "one", 1));
		// Both requests carry the session UID, set to 7 above, as a query parameter.
		assertTrue(server.requests.contains("GET /bannernews?uid=7"));
		assertTrue(server.requests.contains("GET /avatar?uid=7"));
		ImageView avatar = view.findViewById(ResourceIds.id("avaicon"));
		waitFor(() -> avatar.getDrawable() != null);
		assertNotNull(NetworkResponse.getCachedBitmap(server.url + "avatar?uid=7"));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the new view sends no requests, its avatar stays empty and a tap
		// falls back to the home tab.
		shadowOf(cm).setActiveNetworkInfo(null);
		int requests = server.requests.size();
		PPYEntranceView offline = new PPYEntranceView(activity);
		// A real pause gives any background fetch time to reach the server before the request
		// count is compared.
		Thread.sleep(300);
		assertEquals(requests, server.requests.size());
		assertNull(((ImageView) offline.findViewById(ResourceIds.id("avaicon"))).getDrawable());
		assertEquals("home", tap(offline).getStringExtra("tab"));
	}

	@Test
	public void newsRotatesEveryFourSecondsAndSurvivesBadBodies() throws Exception
	{
		PPYEntranceView view = new PPYEntranceView(activity);
		waitFor(() -> shows(view, "one", 1));
		// Restarting replaces the running rotation; its first tick is at once
		view.setRunThread(true);
		// tick(0) runs only tasks already due, here the new rotation's first step from 1 to 2.
		tick(0);
		assertTrue(shows(view, "two", 2));
		// A body that is not JSON and an empty array both leave the current messages in place, so
		// the rotation still wraps from 2 to 0 to 1 in four-second steps.
		view.receiveData(null, "not json");
		view.receiveData(null, "[]");
		tick(4);
		assertTrue(shows(view, "zero", 0));
		tick(4);
		assertTrue(shows(view, "one", 1));
	}

	@Test
	public void failedNewsFetchIsRetriedAfterFifteenSeconds() throws Exception
	{
		// Removing the served file makes the news fetch fail; the body is served again only after
		// the failure is logged.
		new File(server.dir, "bannernews").delete();
		ShadowLog.clear();
		PPYEntranceView view = new PPYEntranceView(activity);
		waitFor(() -> ShadowLog.getLogsForTag("Jalvedex").stream().anyMatch(log -> log.msg.equals("failed to get dada")));
		server.put("bannernews", NEWS.getBytes());
		// After fourteen seconds the welcome line is still up; the fifteenth second brings the
		// retry that shows message one.
		tick(14);
		Thread.sleep(500);
		tick(0);
		assertTrue(shows(view, ResourceStrings.getString("papaya_welcome"), 0));
		tick(1);
		waitFor(() -> shows(view, "one", 1));
	}

	@Test
	public void tapOpensHomeTabUrlOrWelcome() throws Exception
	{
		PPYEntranceView view = new PPYEntranceView(activity);
		// Stopping the rotation before the fetch settles keeps the welcome line at index 0 even
		// once news has loaded.
		view.setRunThread(false);
		waitFor(() -> server.requests.stream().anyMatch(line -> line.startsWith("GET /bannernews")));
		Thread.sleep(300);
		tick(1);
		assertTrue(shows(view, ResourceStrings.getString("papaya_welcome"), 0));
		Intent home = tap(view);
		// A tap on the welcome line opens the home tab on its static home page.
		assertEquals("static_home", home.getStringExtra("page"));
		assertEquals("home", home.getStringExtra("tab"));

		view.setRunThread(true);
		waitFor(() -> shows(view, "one", 1));
		// Message one has a URL and no tab, so the tap carries the URL; four seconds later,
		// message two opens its tab.
		assertEquals("static_news", tap(view).getStringExtra("url"));
		tick(4);
		assertEquals("scores", tap(view).getStringExtra("tab"));

		// With the welcome forced on, a tap opens the welcome page even while message two is
		// shown.
		WelcomeManager.getInstance().setForceShowWelcome(true);
		assertEquals("static_welcome", tap(view).getStringExtra("page"));
	}

	@Test
	public void accountChangeReloadsAndSettersRecolour() throws Exception
	{
		PPYEntranceView view = new PPYEntranceView(activity);
		waitFor(() -> shows(view, "one", 1));
		view.setRunThread(false);
		// Eight seconds would be two steps if the rotation ran; stopped, it stays at message one.
		tick(8);
		assertTrue(shows(view, "one", 1));
		view.setRunThread(true);
		waitFor(() -> shows(view, "two", 2));

		// Fewer messages arrive while the rotation stands at 2: a tap opens one of them
		view.setRunThread(false);
		view.receiveData(null, "[{\"message\":\"short\",\"tabname\":\"y\",\"url\":\"\"}]");
		assertEquals("y", tap(view).getStringExtra("tab"));
		view.setRunThread(true);

		server.put("bannernews", "[{\"message\":\"fresh\",\"tabname\":\"x\",\"url\":\"\"}]".getBytes());
		// Changing the UID alone makes the view reload: a new avatar and news request for uid 8,
		// with the fresh list starting at index 0.
		PPYSession.getInstance().setUID(8);
		waitFor(() -> NetworkResponse.getCachedBitmap(server.url + "avatar?uid=8") != null && shows(view, "fresh", 0)
				&& server.requests.contains("GET /bannernews?uid=8"));

		// Each colour is applied as a MULTIPLY filter: the circle colour to the ring, the back
		// colour to both the circle and the lower layout's background, and the text colour to both
		// switcher views.
		view.setCirColor(0xff112233);
		view.setBackColor(0xff445566);
		view.setTextColor(0xff778899);
		assertEquals(new PorterDuffColorFilter(0xff112233, PorterDuff.Mode.MULTIPLY), ((ImageView) view.findViewById(ResourceIds.id("ring"))).getColorFilter());
		assertEquals(new PorterDuffColorFilter(0xff445566, PorterDuff.Mode.MULTIPLY), ((ImageView) view.findViewById(ResourceIds.id("circle"))).getColorFilter());
		assertEquals(new PorterDuffColorFilter(0xff445566, PorterDuff.Mode.MULTIPLY), view.findViewById(ResourceIds.id("lowlinear")).getBackground().getColorFilter());
		assertEquals(0xff778899, ((TextView) view.getSw().getCurrentView()).getCurrentTextColor());
		assertEquals(0xff778899, ((TextView) view.getSw().getNextView()).getCurrentTextColor());
	}
}
