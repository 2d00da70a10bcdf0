package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a file index: where it starts (100-ns units and sample number) and, when the play range cuts it short, where it ends.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * -1 when the play range does not cut the fragment short.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
