/*
 * Exercises the launch activity that fetches game data before starting SlamActivity. It reads
 * config.xml from assets, picks a texture platform from the GL extension string and fetches
 * Android_RemoteData.xml from a local HTTP server. It compares that list with the saved list and
 * local files, asks or downloads, then starts SlamActivity with the chosen platform. Gl shadows
 * GLES10 so each test sets the extension string, and setUp empties the shared server and restores
 * the default string before every test. Dialogs and started activities appear asynchronously, so
 * the helpers poll for them with waitFor instead of idling a looper.
 */
package com.dortalix.androidruntime;

import static com.dortalix.androidruntime.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLES10;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.Gl.class)
public class LauncherTest
{
	/** The device's GL driver: hands the renderer the extension string. */
	@Implements(GLES10.class)
	public static class Gl
	{
		/**
		 * Static, so setUp and the tests can set it. The default holds the PVRTC extension, which
		 * selects the pvr platform.
		 */
		static String extensions = "GL_IMG_texture_compression_pvrtc";

		@Implementation
		protected static String glGetString(int name)
		{
			// The name argument is ignored, so every glGetString query gets the extension string.
			return extensions;
		}
	}

	/**
	 * Shared by the whole class. unreachableServerOrBadListWithoutLocalDataReportsAndExits closes
	 * it and puts a new one here.
	 */
	private static Fixtures.Server server;
	private SlamDownloadActivity activity;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new Fixtures.Server();
	}

	@AfterClass
	public static void stopServer()
	{
		server.close();
	}

	@Before
	public void setUp() throws Exception
	{
		// Removes what earlier tests put on the server, so each test sees only its own list and
		// packs.
		for (File file : server.dir.listFiles())
			file.delete();
		Gl.extensions = "GL_IMG_texture_compression_pvrtc";
	}

	private static String list(int version, String files)
	{
		// version is what the launcher compares with the saved list. The pvr platform carries the
		// files under test, beside a uni platform with one pack.
		return "<gamedata version=\"" + version + "\"><platform name=\"uni\"><file name=\"u.pak\" size=\"1\" ver=\"1\"/></platform>"
				+ "<platform name=\"pvr\">" + files + "</platform></gamedata>";
	}

	private static String file(String name, int size, int version, boolean critical)
	{
		// critical adds critical="yes". As updatesFollowTheVersionsAndCriticalFiles shows, such a
		// file is fetched without asking.
		return "<file name=\"" + name + "\" size=\"" + size + "\" ver=\"" + version + "\"" + (critical ? " critical=\"yes\"" : "") + "/>";
	}

	private void launch(String config) throws Exception
	{
		// config.xml goes into the assets read by Fixtures.AssetDownloadActivity, which is then
		// run through its full setup.
		Fixtures.assets(Map.of("config.xml", config.getBytes()));
		activity = Robolectric.buildActivity(Fixtures.AssetDownloadActivity.class).setup().get();
	}

	/** Launches with the server named in config.xml and lets the GL check run as on a device. */
	private void check() throws Exception
	{
		// The iOS entry points at a port with no server, so the download succeeds only if the
		// launcher takes the Android entry's server.
		launch("<config><platform name=\"iOS\"><RemoteData active=\"yes\" server=\"http://127.0.0.1:1/\"/></platform>"
				+ "<platform name=\"Android\"><RemoteData active=\"yes\" server=\"" + server.url + "\"/></platform></config>");
		// GL and config are passed as null; the renderer reads the extension string through the Gl
		// shadow.
		new GLGetSupportedTextures(activity).onSurfaceCreated(null, null);
	}

	private AlertDialog dialog(String title) throws Exception
	{
		// Matches on the title too, because an earlier dialog can still be the latest while the
		// next one is being made.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent slamStarted() throws Exception
	{
		// Peeks until an intent is queued, then takes it, so a later call waits for the next
		// start.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SlamActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void local(String name, int size) throws Exception
	{
		// Writes size zero bytes into the app's files dir, as an installed pack of that length.
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath(), new byte[size]);
	}

	private static long size(String name)
	{
		// File.length gives 0 for a missing file, so an undownloaded pack reads as 0.
		return RuntimeEnvironment.getApplication().getFileStreamPath(name).length();
	}

	@Test
	public void withoutConfigTheLauncherStartsSlamActivity() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Uses the manifest's launch activity. With no config.xml it starts SlamActivity at once
		// and finishes, and that intent alone is enough to create SlamActivity.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertTrue(launcher instanceof SlamDownloadActivity);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertTrue(launcher.isFinishing());
		SlamActivity slam = Robolectric.buildActivity(SlamActivity.class, intent).setup().get();
		assertNotNull(slam.mOpenFeint);
	}

	@Test
	public void configWithoutActiveServerStartsSlamActivity() throws Exception
	{
		// active="no" means no list is fetched, and SlamActivity starts without a
		// platform_downloaded extra.
		launch("<config><platform name=\"Android\"><RemoteData active=\"no\" server=\"" + server.url + "\"/></platform></config>");
		assertNull(slamStarted().getStringExtra("platform_downloaded"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void glExtensionsChooseTheTexturePlatform() throws Exception
	{
		// RemoteData sits directly under config here, with no platform element.
		launch("<config><RemoteData active=\"yes\" server=\"" + server.url + "\"/></config>");
		// Traced choices: pvrtc wins over ATC, ATC wins over S3TC, the lower-case atitc name still
		// gives atc, dxt5 or S3TC gives t2, and with no known extension the result is uni.
		String[][] cases = { { "GL_OES_x GL_IMG_texture_compression_pvrtc GL_AMD_compressed_ATC_texture", "pvr" },
				{ "GL_AMD_compressed_ATC_texture GL_EXT_texture_compression_s3tc", "atc" },
				{ "gl_ati_texture_compression_atitc", "atc" }, { "GL_EXT_texture_compression_dxt5", "t2" },
				{ "GL_OES_texture_compression_S3TC", "t2" }, { "GL_OES_depth24", "uni" } };
		for (String[] test : cases)
		{
			Gl.extensions = test[0];
			new GLGetSupportedTextures(activity).onSurfaceCreated(null, null);
			// The extension string is the assertion message, so a failure names its case.
			assertEquals(test[0], test[1], activity.getPlatformNameToDownload());
		}
	}

	@Test
	public void firstInstallAsksThenDownloadsSavesTheListAndStartsSlam() throws Exception
	{
		// 3 + 2097152 bytes in total, shown in the prompt as 2 or 2.0 MB.
		String remote = list(2, file("a.pak", 3, 1, false) + file("b.pak", 2 * 1024 * 1024, 1, false));
		server.put("Android_RemoteData.xml", remote.getBytes());
		server.put("a.pak", new byte[3]);
		server.put("b.pak", new byte[2 * 1024 * 1024]);
		check();
		AlertDialog ask = dialog("Download Game Data!");
		// The JDK's DecimalFormat under Robolectric knows no significant-digit pattern, Android's does
		assertTrue(Pattern.compile("\\D2(\\.0)?MB MUST").matcher(shadowOf(ask).getMessage()).find());
		// YES downloads both packs, starts SlamActivity with pvr and saves the remote list in the
		// files dir.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("pvr", slamStarted().getStringExtra("platform_downloaded"));
		assertEquals(3, size("a.pak"));
		assertEquals(2 * 1024 * 1024, size("b.pak"));
		String saved = new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("Android_RemoteData.xml").toPath()));
		assertTrue(saved.contains("version=\"2\""));
		assertTrue(saved.contains("b.pak"));
	}

	@Test
	public void firstInstallDeclinedFinishes() throws Exception
	{
		server.put("Android_RemoteData.xml", list(1, file("a.pak", 3, 1, false)).getBytes());
		check();
		// NO ends the launcher without starting SlamActivity.
		dialog("Download Game Data!").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updatesFollowTheVersionsAndCriticalFiles() throws Exception
	{
		String installed = list(1, file("a.pak", 3, 1, false) + file("c.pak", 2, 1, true));
		// A version 1 list with matching local files, as left by a completed download.
		RuntimeEnvironment.getApplication().openFileOutput("Android_RemoteData.xml", 0).write(installed.getBytes());
		local("a.pak", 3);
		local("c.pak", 2);

		// Same version: no question, no download
		server.put("Android_RemoteData.xml", installed.getBytes());
		check();
		slamStarted();

		// Only a critical file changed: downloaded silently
		server.put("Android_RemoteData.xml", list(2, file("a.pak", 3, 1, false) + file("c.pak", 4, 2, true)).getBytes());
		server.put("c.pak", new byte[4]);
		check();
		slamStarted();
		assertEquals(4, size("c.pak"));

		// Other files changed too: asked; NO still takes the critical file
		server.put("Android_RemoteData.xml", list(3, file("a.pak", 6, 2, false) + file("c.pak", 5, 3, true)).getBytes());
		server.put("a.pak", new byte[6]);
		server.put("c.pak", new byte[5]);
		check();
		// Declining still downloads c.pak, while a.pak keeps its old 3 bytes.
		dialog("Game Update Available!").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		slamStarted();
		assertEquals(5, size("c.pak"));
		assertEquals(3, size("a.pak"));
	}

	@Test
	public void unreachableServerOrBadListWithoutLocalDataReportsAndExits() throws Exception
	{
		// a.pak lacks a size attribute, and with no local data the launcher reports a download
		// error.
		server.put("Android_RemoteData.xml", list(1, "<file name=\"a.pak\" ver=\"1\"/>").getBytes());
		check();
		dialog("Download Error!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());

		// With the server closed the list cannot be fetched at all.
		server.close();
		try
		{
			check();
			dialog("Download Error!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> activity.isFinishing());
		}
		finally
		{
			// Runs even when an assertion fails, so stopServer and later tests still have a
			// server.
			server = new Fixtures.Server();
		}
	}

	@Test
	public void failedDownloadIsRetriedAndEscapingNamesAreRefused() throws Exception
	{
		server.put("Android_RemoteData.xml", list(1, file("a.pak", 3, 1, false)).getBytes());
		check();
		dialog("Download Game Data!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// a.pak is not on the server yet, so the first download fails.
		AlertDialog failed = dialog("Download Failed!");
		// A transfer cut short fails too
		server.put("a.pak", new byte[2]);
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the first dialog to be replaced, so the next lookup cannot return the old one
		// with the same title.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
		AlertDialog cut = dialog("Download Failed!");
		server.put("a.pak", new byte[3]);
		cut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		slamStarted();
		assertEquals(3, size("a.pak"));

		// With external storage mounted, a listed name holding ".." parts has to end in Download
		// Failed, and no evil.pak may appear in the package's external data directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.put("Android_RemoteData.xml", list(2, file("../../evil.pak", 3, 1, false)).getBytes());
		server.put("evil.pak", new byte[3]);
		check();
		dialog("Game Update Available!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog("Download Failed!");
		File data = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + activity.getPackageName());
		assertFalse(new File(data, "evil.pak").exists());
	}
}
