// Stand-in for the media server host: a DVR store's manifest (recorded entries, codec entries, time map).
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrManifest
{
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);

	public DvrManifestCodecEntry getCodecEntryForTime(long timecode);

	public Map<Long, Long> getTimeMap();
}
