// Stand-in for the media server host: plain manifest entry of a DVR store (type, index, start and stop time in ms).
package com.lanteza.wms.dvr;

public class DvrManifestEntry
{
	protected int type = 0;
	protected long index = 0;
	protected long startTimecode = 0;
	protected long stopTimecode = 0;

	public DvrManifestEntry(int type, long index, long startTimecode, long stopTimecode)
	{
		this.type = type;
		this.index = index;
		this.startTimecode = startTimecode;
		this.stopTimecode = stopTimecode;
	}

	public long getIndex()
	{
		return index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	@Override
	public String toString()
	{
		return "{type:" + type + " index:" + index + " start:" + startTimecode + " stop:" + stopTimecode + "}";
	}
}
