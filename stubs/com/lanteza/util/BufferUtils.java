// Stand-in for the media server host: big-endian number <-> byte array helpers and hex strings.
package com.lanteza.util;

public class BufferUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return (int)byteArrayToLong(data, offset, len);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len);
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)value;
			value >>= 8;
		}
	}

	public static String encodeHexString(byte[] data)
	{
		if (data == null)
			return "";
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			chars[i * 2] = HEX[(data[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[data[i] & 0x0f];
		}
		return new String(chars);
	}
}
