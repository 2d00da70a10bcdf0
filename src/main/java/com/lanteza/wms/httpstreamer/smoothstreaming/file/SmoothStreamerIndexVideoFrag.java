package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of the video track of a file index; it starts at a key frame.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * The sample at timecode must be a key frame, because playback of the fragment starts there.
	 */
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
