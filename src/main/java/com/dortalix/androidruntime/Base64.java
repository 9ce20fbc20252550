package com.dortalix.androidruntime;

/**
 * Base64 for the DLC list, handed on to the platform's codec.
 */
public class Base64
{
	public static String encode(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] source) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
