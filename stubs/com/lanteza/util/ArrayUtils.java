// Stand-in for the media server host: array helpers.
package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}
}
