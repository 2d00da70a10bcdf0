// Stand-in for the media server host: one media packet in FLV form (type 8 audio, 9 video, 18 data; FLV tag body as data).
package com.lanteza.wms.amf;

public class AMFPacket
{
	protected int type = 0;
	protected long timecode = 0;
	protected byte[] data = null;

	public AMFPacket(int type, long timecode, byte[] data)
	{
		this.type = type;
		this.timecode = timecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	// milliseconds
	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getData()
	{
		return data;
	}
}
