// Stand-in for the media server host: a manifest entry placed on the playlist timeline (playlist index, shifted start and stop in ms).
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;

public class DvrMbrShiftedEntry
{
	public DvrManifestEntry entry = null;
	public long index = 0;
	public long start = 0;
	public long stop = 0;

	public DvrMbrShiftedEntry(DvrManifestEntry entry, long index, long start, long stop)
	{
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
}
