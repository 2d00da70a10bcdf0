// Stand-in for the media server host: plain holder of one encrypted sample's position, size and DRM header bytes.
package com.lanteza.wms.httpstreamer.model;

public class HTTPCryptoHolder
{
	public long pos = 0;
	public int frameSize = 0;
	public byte[] drmHeader = null;
	public int drmHeaderOffset = 0;
	public int drmHeaderLen = 0;

	public HTTPCryptoHolder(long pos, int frameSize, byte[] drmHeader, int drmHeaderOffset, int drmHeaderLen)
	{
		this.pos = pos;
		this.frameSize = frameSize;
		this.drmHeader = drmHeader;
		this.drmHeaderOffset = drmHeaderOffset;
		this.drmHeaderLen = drmHeaderLen;
	}
}
