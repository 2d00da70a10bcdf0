package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One quality level of a data track: its FourCC and bitrate as they go into the manifest.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	protected String fourCC = null;
	/**
	 * Kept as a string because it goes into the manifest text as it is.
	 */
	protected String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
