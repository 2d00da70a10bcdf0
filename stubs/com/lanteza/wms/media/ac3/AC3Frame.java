// Stand-in for the media server host: what an AC-3/E-AC-3 sample entry box ('dac3'/'dec3') says.
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	protected int sampleRate = 0;
	protected int channels = 0;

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
}
