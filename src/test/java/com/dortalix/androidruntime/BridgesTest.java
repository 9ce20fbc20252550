/*
 * Checks the Flurry, OpenFeint and Tapjoy bridges of a started SlamActivity, each of which does
 * nothing until it is initialised. Flurry and OpenFeint are judged by their lines in ShadowLog,
 * Tapjoy by the results it hands the engine, which the TapjoyEngine shadow records.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgesTest.TapjoyEngine.class)
public class BridgesTest
{
	/** The engine's side of MyTapjoy: records the results it is handed. */
	@Implements(MyTapjoy.class)
	public static class TapjoyEngine
	{
		/**
		 * Static across tests, so setUp clears it, along with ShadowLog, before each one.
		 */
		static final List<String> results = new ArrayList<String>();

		@Implementation
		protected void gotFunctionResult(int functionid, String finalResult, String amountOrErrorMsg)
		{
			results.add(functionid + " " + finalResult + " " + amountOrErrorMsg);
		}
	}

	private SlamActivity activity;

	@Before
	public void setUp()
	{
		activity = Fixtures.startSlam(SlamActivity.class, null).get();
		TapjoyEngine.results.clear();
		ShadowLog.clear();
	}

	private static void idle()
	{
		// Runs the main looper's queued work so that what the bridges posted there is done before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> logs(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void flurryLogsOnlyDuringASession()
	{
		MyFlurry flurry = activity.mFlurry;
		flurry.log_event("early");
		// Before initialize no session exists, so the event is dropped.
		assertEquals(List.of(), logs("FlurryAgent"));
		assertTrue(flurry.initialize("KEY"));
		// A second initialize adds no second onStartSession line.
		flurry.initialize("OTHER");
		flurry.log_event("start");
		flurry.log_event_with_params("level", new String[] { "number", "3" });
		flurry.log_event_starttimed("boss");
		flurry.log_event_with_params_starttimed("race", new String[] { "car", "red" });
		flurry.log_event_endtimed("boss");
		flurry.log_pagechange();
		flurry.log_error("E1", "broken");
		flurry.log_usersname("ann");
		flurry.log_usersage(30);
		flurry.log_usersgender(0x101);
		flurry.Stop();
		// After Stop ends the session, this event is dropped too.
		flurry.log_event("late");
		assertEquals(List.of("onStartSession KEY", "logEvent start", "logEvent level {number=3}", "logEvent boss timed=true",
				"logEvent race {car=red} timed=true", "endTimedEvent boss", "onPageView", "onError E1 broken ", "setUserId ann",
				"setAge 30", "setGender 1", "onEndSession"), logs("FlurryAgent"));
	}

	@Test
	public void openFeintWorksOnlyAfterInitialisation()
	{
		MyOpenFeint feint = activity.mOpenFeint;
		assertFalse(feint.launch_dashboard());
		assertFalse(feint.launch_zone(1, 0));
		assertFalse(feint.logged_in());
		assertFalse(feint.submit_highscore("lb", 1));
		assertEquals(-1, feint.unlock_achievement("first", 100.0f, false));
		assertTrue(feint.init("key", "secret", "Game", "id"));
		idle();
		// Once initialised, init refuses a second time.
		assertFalse(feint.init("key", "secret", "Game", "id"));
		assertFalse(feint.is_dashboard_visible());
		assertFalse(feint.user_has_approved());

		assertTrue(feint.launch_dashboard());
		idle();
		assertTrue(feint.is_dashboard_visible());
		for (int zone : new int[] { 1, 6, 7, 9, 3 })
			assertTrue(feint.launch_zone(zone, 42));
		idle();
		assertEquals(List.of("open dashboard", "open dashboard", "open leaderboards", "open leaderboard 42", "open achievements"), logs("Dashboard"));

		// With progress 50 the unlock gives -1; at 100 it gives 1 the first time and 0 once
		// already unlocked.
		assertEquals(-1, feint.unlock_achievement("sharpshooter", 50.0f, false));
		assertEquals(1, feint.unlock_achievement("sharpshooter", 100.0f, true));
		assertEquals(0, feint.unlock_achievement("sharpshooter", 100.0f, true));

		assertEquals(0, feint.get_current_highscore(77));
		assertTrue(feint.submit_highscore("77", 300));
		// A lower score does not replace the best, which stays 300 with rank 1.
		feint.submit_highscore("77", 200);
		assertEquals(300, feint.get_current_highscore(77));
		assertEquals(1, feint.get_current_highrank(77));
	}

	@Test
	public void tapjoyResultsReachTheEngine()
	{
		MyTapjoy tapjoy = activity.mTapjoy;
		tapjoy.querytappoints();
		tapjoy.awardtappoints(5);
		idle();
		// Calls made before initialize hand the engine nothing.
		assertEquals(List.of(), TapjoyEngine.results);

		assertTrue(tapjoy.initialize("app", "secret"));
		tapjoy.showoffers();
		tapjoy.awardtappoints(10);
		tapjoy.spendtappoints(4);
		tapjoy.spendtappoints(7);
		tapjoy.querytappoints();
		tapjoy.earnedTapPoints(25);
		idle();
		// Balance traced: award 10 gives 10, spending 4 leaves 6, spending 7 fails at 6, the query
		// reports 6, and the earned 25 is passed on as is; showoffers hands back nothing.
		assertEquals(List.of("12 SUCCESS Points(10)", "11 SUCCESS Points(6)", "11 FAILED Balance too low: 6 Points",
				"10 SUCCESS Points(6)", "13 SUCCESS 25"), TapjoyEngine.results);
	}
}
