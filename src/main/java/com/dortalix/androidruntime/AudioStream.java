/*
 * Holds the file name and byte range of one registered music stream.
 */
package com.dortalix.androidruntime;

public class AudioStream
{
	public AudioStream(String filename, long dataOffset, long dataLength)
	{
		mFilename = filename;
		mDataOffset = dataOffset;
		mDataLength = dataLength;
	}

	public String mFilename;
	public long mDataOffset;
	public long mDataLength;	
}
