package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * The index of a transcoder VOD session: the audio bitrate and the largest frame size of its video destinations.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex
{
	/**
	 * 0 by 0 until a frame size is recorded.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
	public int audioBitrate = 0;
}
