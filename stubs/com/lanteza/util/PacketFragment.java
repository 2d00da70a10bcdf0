// Stand-in for the media server host: a slice of a byte buffer (no copy).
package com.lanteza.util;

public class PacketFragment implements IPacketFragment
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int len = 0;

	public PacketFragment(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
