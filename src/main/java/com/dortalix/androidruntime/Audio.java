/*
 * Manages up to eight concurrent music streams, each a MediaPlayer held in a fixed slot, and keeps
 * the AudioDictionary objects that handle sound effects. PlayStream picks an empty slot, opens the
 * asset, prepares and starts a player, and returns the slot index plus one as the stream handle.
 * Every other stream method takes that handle, subtracts one and checks the range before it
 * touches the slot. The player array and the per-stream pause flags are shared with the completion
 * listener and guarded by accessMediaPlayer. AppPaused and AppResumed pause and restart the
 * players for the whole app, while PauseStream and ResumeStream keep a pause per stream, so an app
 * resume does not restart a stream that was paused on its own.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Audio
{	
	/////////////////////////////////////////////////////////////////////////
	// Java to native interface methods
	/////////////////////////////////////////////////////////////////////////
	
	private native void initializeNDK(Audio audio);
	
	public void LinkWithNDK() { initializeNDK(this); }
	
	/////////////////////////////////////////////////////////////////////////

	private Vector<AudioDictionary> mDictionaries = null;
	private AssetManager mAssetManager = null;
	/**
	 * Gives the device music volume, read once in the constructor log and again on every
	 * scaleSFXVolume call.
	 */
	private AudioManager mAudioManager = null;
	private boolean mInitialized = false;
	/**
	 * True between AppPaused and AppResumed, so a repeated call to either one does nothing.
	 */
	private boolean mPaused = false;
	private Context mContext = null;
	private SlamActivity mSlamAndroid = null;	

	// stream related data
	private MediaPlayer[] mMediaPlayers = null;
	/**
	 * Set only by PauseStream and cleared by ResumeStream, StopStream and PlayStream; AppResumed
	 * skips slots that have it set, and IsStreamPlaying reports those slots as not playing.
	 */
	private boolean[] mMediaPlayersPaused = null;
	/**
	 * Sizes both slot arrays in the constructor and bounds every handle check, so valid handles
	 * run from 1 to max_streams; changing it after construction would no longer match the arrays.
	 */
	private int max_streams = 8;					// max number of music streams / music mediaplayer objects to allow concurrently
	/**
	 * Held by the completion listener and by every slot accessor; PlayStream releases it while the
	 * player is being prepared, so prepare does not block them.
	 */
	private final ReentrantLock accessMediaPlayer = new ReentrantLock();	// lock to avoid conflicts when accessing the media player objects
	
    // this is set as a listener to media player and receives a notification when a music stream
	// has finished playing
	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			Log.i("slam.runtime.java audio", "MediaPlayer onCompletion called");
			// Finds the finished player's slot by identity, releases the player and empties the
			// slot so PlayStream can reuse it; a player that StopStream already cleared is not
			// found and is left alone.
			accessMediaPlayer.lock();
			
			for (int i = 0; i < max_streams; ++i)
			{
				if (mMediaPlayers[i] == mp)
				{
					mp.release();
					mMediaPlayers[i] = null;
					break;
				}
			}
			accessMediaPlayer.unlock();
		}
	};
	
	public Audio(SlamActivity app)
	{
		mDictionaries = new Vector<AudioDictionary>();
		mMediaPlayers = new MediaPlayer[max_streams];
		mMediaPlayersPaused = new boolean[max_streams];
		mSlamAndroid = app;
		
		// A fresh instance always has mInitialized false, so this block runs on every construction
		// and fetches the asset and audio managers that PlayStream and scaleSFXVolume depend on.
		if (!mInitialized)
		{
			mAssetManager = app.getAssets();
			mAudioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			
			int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			Log.i("slam.runtime.java", "Audio: Setup() - streamVolume = " + String.valueOf(streamVolume));
			
			for (int i = 0; i < max_streams; ++i)
			{
				mMediaPlayers[i] = null;
				mMediaPlayersPaused[i] = false;
			}
			
			mInitialized = true;
		}
	}
	
	// use this to shutdown
	public void Shutdown()
	{
		// Each slot goes through StopStream, which takes the lock itself and ignores empty slots;
		// then each dictionary releases its SoundPool and the list is emptied.
		int i = 0;

		// stream handles start from 1
		for( i = max_streams-1; i >= 0; --i)
		{
			StopStream(i + 1);
		}
		
		for (i = 0; i < mDictionaries.size(); ++i)
		{
			mDictionaries.get(i).shutdown();
		}
		
		mDictionaries.removeAllElements();
		
		mInitialized = false;
	}
	
	public void AppPaused()
	{
		// Only the players are paused; the per-stream pause flags stay as they are, so AppResumed
		// can tell which streams were paused on their own.
		if (!mPaused)
		{
			accessMediaPlayer.lock();
			
			for (int i = 0; i < max_streams; ++i)
			{
				if (mMediaPlayers[i] != null)
					mMediaPlayers[i].pause();
			}
			accessMediaPlayer.unlock();
			
			mPaused = true;
		}
	}
	
	public void AppResumed()
	{
		if (mPaused)
		{
			accessMediaPlayer.lock();
			
			for (int i = 0; i < max_streams; ++i)
			{
				if(mMediaPlayers[i] != null)
				{
					// A stream paused through PauseStream stays paused here; only the other live
					// players are started again.
					if (!mMediaPlayersPaused[i])
						mMediaPlayers[i].start();
				}
			}
			accessMediaPlayer.unlock();
			
			mPaused = false;
		}
	}
	
	/**
	 * Multiplies the engine volume by the device music volume and divides by 255 × 15, so 255 at
	 * device volume 15 gives 1.0, and 128 at device volume 10 gives 1280 / 3825 ≈ 0.335.
	 */
	public float scaleSFXVolume(int slamVolume)
	{
		// get device sound volume

		int deviceStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// 3825 == 255 * 15
	    float volume = (slamVolume * deviceStreamVolume) / 3825.0f;
	    
	    return volume;
	}
		
	private AudioDictionary create_dictionary()
	{		
		Log.i("slam.runtime.java", "Audio: create_dictionary()");
		// Each new dictionary is kept in mDictionaries so that Shutdown can release it later.
		AudioDictionary dic = new AudioDictionary(mAssetManager, this);
		mDictionaries.add(dic);
		
		return dic;
	}
	
	private void destroy_dictionary(AudioDictionary dic)
	{
		Log.i("slam.runtime.java", "Audio: delete_dictionary()");
		// The dictionary's SoundPool is released before the dictionary is taken out of the list.
		dic.shutdown();
		mDictionaries.remove(dic);
	}
	
	// the following methods relate to the streaming of music
	
	public synchronized int PlayStream(String filename, long dataOffset, long dataLength, boolean bLoop, int volume)
	{
		// The lock covers only this scan and, later, the store into the slot, so the completion
		// listener and the other stream methods can run while prepare is working.
		accessMediaPlayer.lock();
		
		// -1 means no free slot. The slot is only chosen here and is filled after the player has
		// started; PlayStream is synchronized, so no other call chooses the same slot meanwhile.
		int freeStreamHandle = -1;
		
		// try and find a free slot for the player object
		for(int i = 0; i < max_streams; ++i)
		{
			if(mMediaPlayers[i] == null)
			{
				freeStreamHandle = i;
				break;
			}
		}
		accessMediaPlayer.unlock();
		
		// When all eight slots are taken, the call returns -1 without creating a player.
		if(freeStreamHandle == -1)
		{
			Log.i("slam.runtime.java", "Audio(PlayStream): all streams players are busy, cannot play this stream");
			return -1;
		}
		else
		{
			MediaPlayer mp = new MediaPlayer();
			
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
					Log.i("slam.runtime.java", "Audio: PlayStream() - exception IOException");
					e1.printStackTrace();
					mp.release();
					
					return -1;
				}
			}
					
		    try
			{
				// Unlike SetStreamVolume, the starting volume is scaled by the device music volume
				// through scaleSFXVolume.
				float volDeviceScaled = scaleSFXVolume(volume);
			    
				// The asset's start offset within its file is added to dataOffset, so a stream
				// that begins 100 bytes into an asset starting at 4096 is read from 4196 for
				// dataLength bytes.
				mp.setDataSource(assFD.getFileDescriptor(), assFD.getStartOffset() + dataOffset, dataLength);
				// The listener is registered before start, so a finished non-looping stream frees
				// its slot.
				mp.setOnCompletionListener(onCompletion);
				mp.prepare();
				mp.setLooping(bLoop);
				mp.setVolume(volDeviceScaled, volDeviceScaled);
				mp.start();
			}
			catch (IllegalArgumentException e1)
			{
				// Any failure from setDataSource through start releases the player and returns -1,
				// and no slot is taken.
				Log.i("slam.runtime.java", "Audio: PlayStream() - exception IllegalArgumentException");
				e1.printStackTrace();
				mp.release();
				
				return -1;
			}
			catch (IllegalStateException e2)
			{
				Log.i("slam.runtime.java", "Audio: PlayStream() - exception IllegalStateException");
				e2.printStackTrace();
				mp.release();
				
				return -1;
			}
			catch (IOException e3)
			{
				Log.i("slam.runtime.java", "Audio: PlayStream() - exception IOException");
				e3.printStackTrace();
				mp.release();
				
				return -1;
			}
			finally
			{
				// The player keeps its own reference to the data, so the asset file is closed here.
				try
				{
					// This also runs on the failure returns above, so the descriptor is closed on
					// every path once it has been opened.
					assFD.close();
				}
				catch (IOException e4)
				{
				}
			}
		    
		    Log.i("slam.runtime.java", "Audio(PlayStream): playing a stream");
		    
		    accessMediaPlayer.lock();
		    mMediaPlayers[freeStreamHandle] = mp;
		    mMediaPlayersPaused[freeStreamHandle] = false;
		    accessMediaPlayer.unlock();
		    
		    // Slot 0 becomes handle 1 and slot 7 becomes handle 8, which keeps -1 free to mean
		    // failure.
		    return freeStreamHandle + 1;	// we return stream handles starting from 1
		}
    
	}
	
	/**
	 * Out-of-range handles (including -1 from a failed PlayStream) and empty slots are ignored, so
	 * stopping the same handle a second time does nothing.
	 */
	public void StopStream(int streamHandle)
	{
		int fixed_stream_handle = streamHandle - 1;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return;
		}
		
		accessMediaPlayer.lock();
		
		if(mMediaPlayers[fixed_stream_handle] == null)
		{
			accessMediaPlayer.unlock();
			return;
		}
		MediaPlayer mp = mMediaPlayers[fixed_stream_handle];
		
		// The player is stopped and released under the lock, and its slot is emptied, so the
		// completion listener can no longer find it.
		mp.stop();
		mp.release();
		mMediaPlayers[fixed_stream_handle] = null;
		mMediaPlayersPaused[fixed_stream_handle] = false;
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Applies the given value unchanged to both channels, without the device scaling that
	 * PlayStream uses.
	 */
	public void SetStreamVolume(int streamHandle, float volume)
	{
		int fixed_stream_handle = streamHandle - 1;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return;
		}
		
		accessMediaPlayer.lock();
		
		if(mMediaPlayers[fixed_stream_handle] == null)
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		MediaPlayer mp = mMediaPlayers[fixed_stream_handle];
		
		mp.setVolume(volume, volume);	
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * A stream already marked paused is left alone; otherwise the flag is set along with the
	 * pause, so AppResumed will not restart this stream.
	 */
	public void PauseStream(int streamHandle, float volume)
	{
		Log.i("slam.runtime.java", "PauseStream");
		
		int fixed_stream_handle = streamHandle - 1;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return;
		}
		
		accessMediaPlayer.lock();
		
		if((mMediaPlayers[fixed_stream_handle] == null) || mMediaPlayersPaused[fixed_stream_handle])
		{			
			accessMediaPlayer.unlock();
			return;
		}
		
		Log.i("slam.runtime.java", "PauseStream pausing");
		
		mMediaPlayersPaused[fixed_stream_handle] = true;

		MediaPlayer mp = mMediaPlayers[fixed_stream_handle];

		mp.pause();
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Acts only on a stream marked paused; clearing the flag also lets AppResumed restart the
	 * stream after a later app pause.
	 */
	public void ResumeStream(int streamHandle, float volume)
	{
		Log.i("slam.runtime.java", "ResumeStream");
		
		int fixed_stream_handle = streamHandle - 1;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return;
		}
		
		accessMediaPlayer.lock();
		
		if((mMediaPlayers[fixed_stream_handle] == null) || (mMediaPlayersPaused[fixed_stream_handle] == false))
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		Log.i("slam.runtime.java", "ResumeStream resuming");
		
		mMediaPlayersPaused[fixed_stream_handle] = false;

		MediaPlayer mp = mMediaPlayers[fixed_stream_handle];

		mp.start();
		
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Decided from the slot and the pause flag, not from the player: a stream halted by AppPaused
	 * still counts as playing, and a finished non-looping stream counts as not playing once the
	 * completion listener has emptied its slot.
	 */
	public boolean IsStreamPlaying(int streamHandle)
	{
		int fixed_stream_handle = streamHandle - 1;
		
		boolean is_playing = false;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return false;
		}
		
		accessMediaPlayer.lock();
		
		if(mMediaPlayers[fixed_stream_handle] == null)
		{
			accessMediaPlayer.unlock();
			return false;
		}
		
		// a paused stream is not counted as playing
		if(mMediaPlayersPaused[fixed_stream_handle] == false)
			is_playing = true;
		
		accessMediaPlayer.unlock();
		
		return is_playing;
	}

	/**
	 * Returns the player's position in milliseconds, or 0 for an out-of-range handle or an empty
	 * slot.
	 */
	public int GetPlayPosition(int streamHandle)
	{
		int fixed_stream_handle = streamHandle - 1;
		
		int playPosition = 0;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return playPosition;
		}
		
		accessMediaPlayer.lock();
		
		if(mMediaPlayers[fixed_stream_handle] == null)
		{
			accessMediaPlayer.unlock();
			return playPosition;
		}
		
		MediaPlayer mp = mMediaPlayers[fixed_stream_handle];

		playPosition = mp.getCurrentPosition();
		
		accessMediaPlayer.unlock();
		
		return playPosition;
	}
	
	// the position is not changed; only the handle is checked
	public void SetPlayPosition(int streamHandle, int timeMilliseconds)
	{
		int fixed_stream_handle = streamHandle - 1;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return;
		}
		
		accessMediaPlayer.lock();
		
		if(mMediaPlayers[fixed_stream_handle] == null)
		{
			accessMediaPlayer.unlock();
			return;
		}
		
		accessMediaPlayer.unlock();
	}	
	
	/**
	 * Returns the player's duration in milliseconds, or 0 when no player exists for the handle.
	 */
	public int GetLength(int streamHandle)
	{
		int fixed_stream_handle = streamHandle - 1;
		
		int length = 0;
		
		if(fixed_stream_handle < 0 || fixed_stream_handle >= max_streams)
		{
			return length;
		}
		
		accessMediaPlayer.lock();
		
		if(mMediaPlayers[fixed_stream_handle] == null)
		{
			accessMediaPlayer.unlock();
			return length;
		}
		
		MediaPlayer mp = mMediaPlayers[fixed_stream_handle];

		length = mp.getDuration();
		
		accessMediaPlayer.unlock();
		
		return length;
	}	
}
