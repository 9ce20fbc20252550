/*
 * Starts SlamActivity under the Engine shadow, whose calls appear as strings in Engine.calls, and
 * checks start-up registration and several components. setUp clears that record and puts title.png
 * and music.ogg into assets. start goes through Fixtures.AssetSlamActivity with an optional
 * downloaded platform, and null means none. Components are driven through Fixtures.call by method
 * name, with the main looper idled wherever their work is posted to it.
 */
package com.dortalix.androidruntime;

import static com.dortalix.androidruntime.Fixtures.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class SlamActivityTest
{
	private Context app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Engine.calls is static, so a previous test's calls would otherwise still be in it.
		Engine.calls.clear();
		Fixtures.assets(Map.of("title.png", new byte[4], "music.ogg", new byte[10]));
	}

	private ActivityController<Fixtures.AssetSlamActivity> start(String platform)
	{
		return Fixtures.startSlam(Fixtures.AssetSlamActivity.class, platform);
	}

	@Test
	public void startUpRegistersAssetsAndDownloadedFilesAndCreatesComponents() throws Exception
	{
		try (FileOutputStream list = app.openFileOutput("Android_RemoteData.xml", Context.MODE_PRIVATE))
		{
			// The platform is written as "PVR" but started as "pvr", and the match still succeeds.
			// d.pak belongs to atc and is never registered.
			list.write(("<gamedata version=\"1\"><platform name=\"PVR\"><file name=\"a.pak\" size=\"3\"/>"
					+ "<file name=\"b.pak\" size=\"5\"/><file name=\"c.pak\" size=\"7\"/><file name=\"e.pak\"/></platform>"
					+ "<platform name=\"atc\"><file name=\"d.pak\" size=\"1\"/></platform></gamedata>").getBytes());
		}
		Files.write(app.getFileStreamPath("a.pak").toPath(), new byte[3]);
		// A listed file without a size ends the list without stopping the start
		Files.write(app.getFileStreamPath("e.pak").toPath(), new byte[2]);
		// b.pak exists only on external storage, which must be mounted to be found.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File external = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + app.getPackageName() + "/files");
		external.mkdirs();
		Files.write(new File(external, "b.pak").toPath(), new byte[5]);

		SlamActivity activity = start("pvr").get();

		String files = app.getFilesDir().getAbsolutePath() + File.separator;
		// The first call is init, with the files dir ending in a separator, the files dir itself
		// and the external files path.
		assertEquals("init " + files + " " + app.getFilesDir().getPath() + " " + external.getPath(), Engine.calls.get(0));
		// title.png is registered as "title" with 4 bytes, while music.ogg keeps its extension.
		assertTrue(Engine.calls.contains("add title 4"));
		assertTrue(Engine.calls.contains("add music.ogg 10"));
		assertFalse(Engine.calls.contains("add title.png 4"));
		// a.pak is found in the files dir (true) and b.pak on external storage (false). c.pak has
		// no local file, and e.pak, which has no size, ends the list, so neither appears.
		assertEquals(List.of("local a.pak 3 true", "local b.pak 5 false"), locals());
		assertNotNull(activity.mMessageHandler);
		for (Object component : new Object[] { activity.mTapjoy, activity.mAutoSave, activity.mAudio, activity.mBusyIndicator,
				activity.mGoogleInApp, activity.mStore, activity.mFlurry, activity.mScoreloop, activity.mPapaya, activity.mOpenFeint })
			assertNotNull(component);
	}

	@Test
	public void withoutDownloadedPlatformNoLocalFileIsRegistered()
	{
		start(null);
		assertEquals(List.of(), locals());
	}

	private static List<String> locals()
	{
		// Sorted, so the order of registration does not matter.
		return Engine.calls.stream().filter(call -> call.startsWith("local")).sorted().collect(Collectors.toList());
	}

	@Test
	public void busyIndicatorShowsOneDialogAndHidesIt() throws Exception
	{
		SlamActivity activity = start(null).get();
		// Two showBusy calls still show exactly one dialog.
		call(activity.mBusyIndicator, "showBusy");
		call(activity.mBusyIndicator, "showBusy");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		call(activity.mBusyIndicator, "hideBusy");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unknownCommandIsIgnored()
	{
		SlamActivity activity = start(null).get();
		// An unknown command is accepted with true and leaves the activity running.
		assertTrue(activity.SendCommandMessage("no_such_command", "x", "y", "z", "w"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void keyboardShowsAndHidesSoftInput() throws Exception
	{
		SlamActivity activity = start(null).get();
		// mKeyboard is private, so it is read through reflection.
		Field field = SlamActivity.class.getDeclaredField("mKeyboard");
		field.setAccessible(true);
		Object keyboard = field.get(activity);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		call(keyboard, "show_keyboard");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		call(keyboard, "hide_keyboard");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void autosaveSavesAndLoadsTheSameBytes() throws Exception
	{
		AutoSave save = start(null).get().mAutoSave;
		// With no save, load_data(0) gives null.
		assertFalse((Boolean) call(save, "does_file_exist"));
		assertNull(call(save, "load_data", 0));
		// The cast passes the array as a single varargs argument instead of spreading it.
		assertTrue((Boolean) call(save, "save_data", (Object) new byte[] { 1, 2, 3 }));
		assertTrue((Boolean) call(save, "does_file_exist"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) call(save, "load_data", 3));
		// Saving an empty array removes the file.
		call(save, "save_data", (Object) new byte[0]);
		assertFalse((Boolean) call(save, "does_file_exist"));
	}

	@Test
	public void backButtonTrapKeepsTheActivityOpen() throws Exception
	{
		SlamActivity activity = start(null).get();
		// While trapped, back leaves the activity open; once released, back finishes it.
		call(activity.mBusyIndicator, "trapSystemBackButton", true);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		call(activity.mBusyIndicator, "trapSystemBackButton", false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scoreloopIsSetUpOnCreateAndTornDownOnceOnDestroy()
	{
		ActivityController<Fixtures.AssetSlamActivity> controller = start(null);
		assertNotNull(controller.get().mScoreloop);
		// Destroy clears mScoreloop and destroys the singleton, so a further destroy throws
		// IllegalStateException.
		controller.pause().stop().destroy();
		assertNull(controller.get().mScoreloop);
		assertThrows(IllegalStateException.class, ScoreloopManagerSingleton::destroy);
	}
}
