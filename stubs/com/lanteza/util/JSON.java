// Stand-in for the media server host: the hidden-string call.
package com.lanteza.util;

public class JSON
{
	// the text of these calls was removed from the module: the string given is returned unchanged
	public static String insert(String str, int id)
	{
		return str;
	}
}
