// Stand-in for the media server host: Base64 encoding (JDK) and the hidden-string call.
package com.lanteza.util;

public class Base64
{
	// the text of these calls was removed from the module: the string given is returned unchanged
	public static String replace(int id, String str)
	{
		return str;
	}

	// encoded on one line; the only option callers pass is 8 (no line breaks)
	public static String encodeBytes(byte[] data, int options)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
