/*
 * Drives the Audio component under Robolectric through the dictionary of private methods the
 * engine calls, reached by name with Fixtures.call. setUp installs assets with one 100-byte file,
 * gives every MediaPlayer a 5000 ms length, starts an AssetSlamActivity for its Audio and builds
 * the dictionary anew for each test. The tests cover effects loaded from asset slices, stream
 * handles through game and app pause and resume, closing of asset files, and refusal of bad
 * handles and of a ninth stream.
 */
package com.dortalix.androidruntime;

import static com.dortalix.androidruntime.Fixtures.call;
import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	private Audio audio;
	private Object dictionary;

	@Before
	public void setUp() throws Exception
	{
		// Music and effects are slices of one asset, found under its ".png" name
		Fixtures.assets(Map.of("sounds.png", new byte[100]));
		// Every player reports 5000 ms, the value get_length is checked against below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audio = Fixtures.startSlam(Fixtures.AssetSlamActivity.class, null).get().mAudio;
		dictionary = call(audio, "create_dictionary");
	}

	private MediaPlayer player(int handle) throws Exception
	{
		Field field = Audio.class.getDeclaredField("mMediaPlayers");
		field.setAccessible(true);
		// Handles count from 1, so handle 2 sits at index 1 of mMediaPlayers.
		return ((MediaPlayer[]) field.get(audio))[handle - 1];
	}

	@Test
	public void soundEffectsLoadAndPlayFromAnAssetSlice() throws Exception
	{
		// Robolectric's SoundPool decodes nothing, so the sample id is its own; -1 is the refusal
		int soundID = call(dictionary, "load_audio_data_sfx", "sounds", 0L, 40L);
		assertNotEquals(-1, soundID);
		call(dictionary, "play_sfx", soundID, true, 1.0f, 255);
		// A name with no asset is refused with the same -1.
		assertEquals(-1, (int) call(dictionary, "load_audio_data_sfx", "missing", 0L, 40L));
	}

	@Test
	public void streamsPlayPauseResumeAndReportByHandle() throws Exception
	{
		assertEquals(1, (int) call(dictionary, "load_audio_data_stream", "sounds", 40L, 60L));
		// Two plays of the same loaded stream get consecutive handles, 1 and 2.
		int first = call(dictionary, "play_stream", 1, true, 1.0f, 255);
		int second = call(dictionary, "play_stream", 1, false, 1.0f, 255);
		assertEquals(1, first);
		assertEquals(2, second);
		assertTrue((Boolean) call(dictionary, "is_playing_stream", first));
		assertEquals(5000, (int) call(dictionary, "get_length", first));
		assertEquals(0, (int) call(dictionary, "get_play_position", first));
		call(dictionary, "set_volume_stream", first, 128);

		call(dictionary, "pause_stream", first);
		assertFalse((Boolean) call(dictionary, "is_playing_stream", first));
		// App pause stops second, and app resume restarts only it, since first was already paused
		// by the game and stays so until resume_stream.
		audio.AppPaused();
		assertFalse(player(second).isPlaying());
		audio.AppResumed();
		assertFalse(player(first).isPlaying());
		assertTrue(player(second).isPlaying());
		call(dictionary, "resume_stream", first);
		assertTrue(player(first).isPlaying());

		call(dictionary, "stop_stream", second);
		assertFalse(audio.IsStreamPlaying(second));
		audio.Shutdown();
		assertFalse(audio.IsStreamPlaying(first));
	}

	/** Counts the asset files closed. */
	@Implements(AssetFileDescriptor.class)
	public static class Closes
	{
		/**
		 * Static, so the test resets it before acting and reads it after.
		 */
		static int count;
		@RealObject
		AssetFileDescriptor real;

		@Implementation
		protected void close() throws IOException
		{
			count++;
			// Runs the real close, so descriptors are still closed and not only counted.
			reflector(Direct.class, real).close();
		}

		@ForType(AssetFileDescriptor.class)
		interface Direct
		{
			@org.robolectric.util.reflector.Direct
			void close() throws IOException;
		}
	}

	@Test
	@Config(shadows = Closes.class)
	public void playingAndLoadingCloseTheAssetFiles() throws Exception
	{
		Closes.count = 0;
		audio.StopStream(audio.PlayStream("sounds", 0, 100, false, 255));
		call(dictionary, "load_audio_data_sfx", "sounds", 0L, 40L);
		// Expects one close from the stream played and one from the effect loaded.
		assertEquals(2, Closes.count);
	}

	@Test
	public void invalidHandlesAndFullSlotsAreRefused() throws Exception
	{
		assertEquals(-1, (int) call(dictionary, "play_stream", 1, false, 1.0f, 255));
		// 0 and 9 lie outside handles 1 to 8, so every call is ignored and each query gives false
		// or 0.
		for (int handle : new int[] { 0, 9 })
		{
			audio.StopStream(handle);
			audio.SetStreamVolume(handle, 1.0f);
			audio.PauseStream(handle, 1.0f);
			audio.ResumeStream(handle, 1.0f);
			assertFalse(audio.IsStreamPlaying(handle));
			assertEquals(0, audio.GetLength(handle));
			assertEquals(0, audio.GetPlayPosition(handle));
		}
		for (int i = 1; i <= 8; i++)
			assertEquals(i, audio.PlayStream("sounds", 0, 100, true, 255));
		// All eight slots are taken, so a ninth stream is refused.
		assertEquals(-1, audio.PlayStream("sounds", 0, 100, true, 255));
	}
}
