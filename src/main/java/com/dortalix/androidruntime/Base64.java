package com.dortalix.androidruntime;

/**
 * Base64 for the DLC list, handed on to the platform's codec.
 */
public class Base64
{
	public static String encode(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(byte[] source) throws Base64DecoderException
	{
		try
		{
			return java.util.Base64.getDecoder().decode(source);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
