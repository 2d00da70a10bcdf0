// Stand-in for the media server host: the header fields of an avcC record that callers read.
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	protected int nalUnitLen = 4;

	public H264CodecConfigInfo(int nalUnitLen)
	{
		this.nalUnitLen = nalUnitLen;
	}

	// size in bytes of the length before each NAL unit
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}
}
