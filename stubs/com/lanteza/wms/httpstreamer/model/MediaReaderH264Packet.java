// Stand-in for the media server host: one sample read from a file as an FLV-form packet, with its sample number,
// sample description, 100-ns timecode and where the media data starts after the FLV header.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	protected AMFPacket packet = null;
	protected int dataOffset = 0;
	protected long sample = 0;
	protected long sampleDesc = 0;
	protected long timecodeAlt = 0;

	public MediaReaderH264Packet(AMFPacket packet, int dataOffset, long sample, long sampleDesc, long timecodeAlt)
	{
		this.packet = packet;
		this.dataOffset = dataOffset;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.timecodeAlt = timecodeAlt;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
}
