// Stand-in for the media server host: a DVR store of one stream version (entries and chunks by type: 8 audio, 9 video).
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStreamStore
{
	public IDvrStreamManager getDvrManager();

	public IDvrManifest getManifest();

	public String getStreamName();

	public String getContextStr();

	public boolean isLive();

	public boolean isLoaded();

	public boolean hasAudio();

	public boolean hasVideo();

	public int getDvrStorageWindowSeconds();

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrChunk getDvrChunkNearTime(int type, long timecode, long tolerance);
}
