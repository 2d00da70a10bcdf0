// Stand-in for the media server host: MD5 hashing through the JDK's MessageDigest.
package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
