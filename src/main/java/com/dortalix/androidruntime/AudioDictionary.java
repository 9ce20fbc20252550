/*
 * Owns a SoundPool for short sound effects and a list of registered music stream descriptions, and
 * forwards stream playback and control to the Audio object passed in. Effects are loaded from a
 * byte region of an asset and played by the sound ID that SoundPool returns. Streams are
 * registered by file name, offset and length, and are played later by their 1-based registration
 * ID, which Audio.PlayStream turns into a separate stream handle. shutdown releases the SoundPool
 * and drops every registration.
 */
package com.dortalix.androidruntime;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.Vector;

public class AudioDictionary
{
	private SoundPool mSoundPool = null;
	private AssetManager mAssetManager = null;
	private Audio mAudio = null;
	private Vector<AudioStream> mRegisteredStreams = null;	// this is for music streams

	public AudioDictionary(AssetManager am, Audio audio)
	{
		int maxSimultaneousStreams = 6;

		// At most six effects sound at once, on the music stream type, so the device music volume
		// also governs them.
		mSoundPool = new SoundPool(maxSimultaneousStreams, AudioManager.STREAM_MUSIC, 0);
		mRegisteredStreams = new Vector<AudioStream>();
		mAssetManager = am;
		mAudio = audio;
	}

	/**
	 * Returns the SoundPool sound ID, or -1 when neither file name opens; SoundPool loads in the
	 * background, so a new ID may not be playable right away.
	 */
	private int load_audio_data_sfx(String filename, long dataOffset, long dataLength)
	{
		Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() " + filename + " dataOffset= " + String.valueOf(dataOffset) + " dataLength= " + String.valueOf(dataLength));

		int soundID = -1;
		AssetFileDescriptor assFD = null;
		
	    try
	    {
	    	assFD = mAssetManager.openFd(filename);		// first try to open filename without '.png' appended to it
	    }
		catch (IOException e)
		{
			try
			{
				assFD = mAssetManager.openFd(filename + ".png");	// next try with '.png' appended to filename
			}
			catch (IOException e1)
			{
				Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() - exception");
				e1.printStackTrace();
				
				return -1;
			}
		}

		// The offsets add up as in Audio.PlayStream (the asset's start in its file plus
		// dataOffset), and the final 1 is the load priority.
		soundID = mSoundPool.load(assFD.getFileDescriptor(), assFD.getStartOffset() + dataOffset, dataLength, 1);
		
		// The SoundPool keeps its own reference to the data, so the asset file is closed here.
		try
		{
			assFD.close();
		}
		catch (IOException e)
		{
		}
						
		Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() - soundID = " + String.valueOf(soundID));
		
		return soundID;
	}

	private int load_audio_data_stream(String filename, long dataOffset, long dataLength)
	{
		AudioStream as = new AudioStream(filename, dataOffset, dataLength);
		
		// Vector.add always returns true, so the ID is the new list size: the first registration
		// gets 1 and the third gets 3; IDs are list positions and no longer apply once shutdown
		// empties the list.
		if(mRegisteredStreams.add(as))
		{
			int streamID = mRegisteredStreams.size();	// we will return handles starting from 1
			Log.i("slam.runtime.java", "Audio: load_audio_data_stream() - streamID = " + String.valueOf(streamID));
			return streamID;
		}			
		
		return 0;
	}

	private int play_sfx(int soundID, boolean bLoop, float playback_rate, int volume)
	{
		Log.i("slam.runtime.java", "Audio: play_sfx - soundID = " + String.valueOf(soundID));

		float volDeviceScaled = mAudio.scaleSFXVolume(volume);
		
		if(mSoundPool == null)
			Log.i("slam.runtime.java", "Audio: play_sfx - SoundPool is NULL");
		
		// A loop count of -1 repeats until stopped and 0 plays once; SoundPool returns 0 when it
		// cannot play, and that result is passed back unchanged.
		int soundHandle = mSoundPool.play(soundID, volDeviceScaled, volDeviceScaled, 0, (bLoop ? -1 : 0), playback_rate);
		
		Log.i("slam.runtime.java", "Audio: play_sfx - soundHandle is " + String.valueOf(soundHandle));

		return soundHandle;
	}
	
	private int play_stream(int streamID, boolean bLoop, float playback_rate, int volume)
	{
		int soundHandle = -1;
		
		// adjust the streamID to an array index, stream IDs are indexed from 1
		int fixed_streamID = streamID - 1;
		
		// Returns -1 for an ID outside 1 to the registered count; otherwise it returns
		// Audio.PlayStream's result, which is a 1-based handle or -1.
		if(fixed_streamID >= 0 && fixed_streamID < mRegisteredStreams.size())
		{
			AudioStream as = mRegisteredStreams.get(fixed_streamID);
			
			soundHandle = mAudio.PlayStream(as.mFilename, as.mDataOffset, as.mDataLength, bLoop, volume);
		}
		
		return soundHandle;
	}
	
	private void stop_sfx(int soundHandle)
	{
		mSoundPool.stop(soundHandle); 
	}
	
	private void stop_stream(int streamHandle)
	{
		mAudio.StopStream(streamHandle);
	}
	
	private void set_volume_sfx(int soundHandle, int volume)
	{
	    // Divides by 255 with no device scaling, unlike play_sfx, so 255 gives 1.0 and 128 gives
	    // about 0.502.
	    float volDeviceScaled = volume / 255.0f;
		
		mSoundPool.setVolume(soundHandle, volDeviceScaled, volDeviceScaled);
	}

	private void set_volume_stream(int streamHandle, int volume)
	{
	    // Uses the same mapping as set_volume_sfx, and Audio.SetStreamVolume applies the result
	    // unscaled.
	    float volDeviceScaled = volume / 255.0f;

		mAudio.SetStreamVolume(streamHandle, volDeviceScaled);
	}
	
	private void pause_sfx(int soundHandle)
	{
		mSoundPool.pause(soundHandle); 
	}

	private void pause_stream(int streamHandle)
	{
		mAudio.PauseStream(streamHandle, 1.0f);
	}

	private void resume_sfx(int soundHandle)
	{
		mSoundPool.resume(soundHandle); 
	}

	private void resume_stream(int streamHandle)
	{
		mAudio.ResumeStream(streamHandle, 1.0f);
	}
	
	private boolean is_playing_stream(int streamHandle)
	{
		return mAudio.IsStreamPlaying(streamHandle);
	}
	
	private int get_play_position(int streamHandle)
	{
		return mAudio.GetPlayPosition(streamHandle);
	}
	
	private int get_length(int streamHandle)
	{
		return mAudio.GetLength(streamHandle);
	}

	private void set_play_position(int streamHandle, int timeMilliseconds)
	{
		mAudio.SetPlayPosition(streamHandle, timeMilliseconds);
	}	
	
	public void shutdown()
	{
		// The pool is set to null after release, so a repeated call does not release it again.
		if(mSoundPool != null)
		{
			mSoundPool.release();
			mSoundPool = null;
		}
		
		mRegisteredStreams.removeAllElements();
	}	
}
