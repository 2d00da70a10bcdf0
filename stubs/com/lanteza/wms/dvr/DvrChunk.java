// Stand-in for the media server host: plain DVR chunk (its bytes and its header version).
package com.lanteza.wms.dvr;

public class DvrChunk
{
	public static class Header
	{
		public int version = 3;
	}

	protected byte[] bytes = null;
	protected Header header = new Header();

	public DvrChunk()
	{
	}

	public DvrChunk(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void deepCopy(DvrChunk chunk)
	{
		this.bytes = chunk.bytes == null ? null : chunk.bytes.clone();
		this.header.version = chunk.header.version;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	@Override
	public String toString()
	{
		return "{size:" + (bytes == null ? -1 : bytes.length) + " version:" + header.version + "}";
	}
}
