/*
 * Reads and writes a single save file named slam_autosave in the app's private storage.
 * does_file_exist reports a file only when it holds at least one byte. load_data returns the
 * file's bytes, or null on an I/O failure. save_data replaces the file and reports whether the
 * write succeeded.
 */
package com.dortalix.androidruntime;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AutoSave
{
	private SlamActivity mActivity = null;
	
	public AutoSave(SlamActivity app)
	{
		mActivity = app;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Java to native interface methods
	/////////////////////////////////////////////////////////////////////////
	
	private native void initializeNDK(AutoSave as);
	
	public void LinkWithNDK() { initializeNDK(this); }
		
	/////////////////////////////////////////////////////////////////////////
	
	private boolean does_file_exist()
	{
		boolean bExists = false;
		
		try
		{
			FileInputStream fis = mActivity.openFileInput("slam_autosave");
			long size = fis.getChannel().size();
			fis.close();
			
			// An empty file counts as missing, so a zero-byte save is treated as no save at all.
			if(size > 0)
				bExists = true;
		}
		catch (IOException e)
		{
			bExists = false;
		}
		
		return bExists;
	}
	
	private byte[] load_data(int size)
	{
	    byte[] bytes = null;

		try
		{			
			FileInputStream fis = mActivity.openFileInput("slam_autosave");
			
	        bytes = new byte[(int) fis.getChannel().size()];

	        fis.read(bytes);
	        
        	fis.close();
		}
		catch (IOException e)
		{
			bytes = null;
		}
        
        return bytes;
	}
	
	private boolean save_data(byte[] game_data)
	{
		boolean bSucceeded = false;
		
		// MODE_PRIVATE overwrites any earlier contents; the method returns false if the open or
		// the write throws.
		try (FileOutputStream fos = mActivity.openFileOutput("slam_autosave", Context.MODE_PRIVATE))
		{
	    	fos.write(game_data);
	    	fos.close();
	    	
	    	bSucceeded = true;
		}
		catch (IOException e)
		{
			bSucceeded = false;
		}
        
        return bSucceeded;
	}		
}
