// Stand-in for the media server host: plain holder of a transcoded video's actual frame size.
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoFrameSizeHolder
{
	protected int actualWidth = 0;
	protected int actualHeight = 0;

	public int getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(int actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public int getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(int actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}
