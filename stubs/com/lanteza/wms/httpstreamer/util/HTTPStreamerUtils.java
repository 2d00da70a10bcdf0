// Stand-in for the media server host: small HTTP streaming helpers (URL decoding, random strings).
package com.lanteza.wms.httpstreamer.util;

import java.net.URLDecoder;
import java.util.Random;

public class HTTPStreamerUtils
{
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	public static String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	public static String getRandomString(int len)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++)
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}
}
