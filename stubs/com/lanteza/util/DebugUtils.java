// Stand-in for the media server host: hex dump of bytes for debug output.
package com.lanteza.util;

public class DebugUtils
{
	// 16 bytes a line: offset, hex bytes, printable characters
	public static String formatBytes(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < data.length; line += 16)
		{
			sb.append(String.format("%08x ", line));
			StringBuilder chars = new StringBuilder();
			for (int i = line; i < line + 16; i++)
			{
				if (i < data.length)
				{
					int b = data[i] & 0xff;
					sb.append(String.format(" %02x", b));
					chars.append(b >= 32 && b < 127 ? (char)b : '.');
				}
				else
					sb.append("   ");
			}
			sb.append("  ").append(chars).append('\n');
		}
		return sb.toString();
	}
}
