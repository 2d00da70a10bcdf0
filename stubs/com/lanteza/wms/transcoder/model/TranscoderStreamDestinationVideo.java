// Stand-in for the media server host: plain holder of a transcoder destination's video settings.
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationVideo
{
	protected boolean disable = false;
	protected boolean passThrough = false;
	protected int bitrate = 0;
	protected int codec = 0;

	public boolean isDisable()
	{
		return disable;
	}

	public void setDisable(boolean disable)
	{
		this.disable = disable;
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	public void setPassThrough(boolean passThrough)
	{
		this.passThrough = passThrough;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
}
