package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of the audio track of a file index.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * timecode is in 100-ns units; sample is the number of the fragment's first sample.
	 */
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
