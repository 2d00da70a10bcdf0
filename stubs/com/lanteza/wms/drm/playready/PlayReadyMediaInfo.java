// Stand-in for the media server host: plain holder of the PlayReady system id and extra data found in a file.
package com.lanteza.wms.drm.playready;

public class PlayReadyMediaInfo
{
	protected String systemIdAsString = null;
	protected byte[] extraData = null;

	public String getSystemIdAsString()
	{
		return systemIdAsString;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}
}
