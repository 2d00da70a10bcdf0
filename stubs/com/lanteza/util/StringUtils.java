// Stand-in for the media server host: string helpers.
package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}
}
