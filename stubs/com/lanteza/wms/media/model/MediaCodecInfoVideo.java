// Stand-in for the media server host: plain holder of a video track's codec facts.
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo
{
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected byte[] codecConfig = null;

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
}
