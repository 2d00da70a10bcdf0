package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One destination of a transcoder VOD session as it appears in the manifest: its bitrate, its kind and,
 * for video, its frame size and codec private data.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex
{
	/**
	 * Only the flags are set per destination. Frame size and codec private data keep their
	 * defaults of 0 and null unless set.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;

	protected int bitrate = 0;
	protected TranscoderVODDestination transcoderVODDestination = null;

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}
}
