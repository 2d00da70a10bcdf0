// Stand-in for the media server host: what an AAC AudioSpecificConfig says.
package com.lanteza.wms.media.aac;

public class AACFrame
{
	protected int sampleRate = 0;
	protected int channels = 0;
	protected int sampleCount = 1024;

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	// samples per frame
	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}
}
