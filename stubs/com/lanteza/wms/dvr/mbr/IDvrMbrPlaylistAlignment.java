// Stand-in for the media server host: alignment of the stores of a multi-bitrate playlist on one playlist timeline.
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public DvrPlaylistAlignmentEntry get(String streamName);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long playlistIndex);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStore, long playlistTime);

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStore, long storeIndex);
}
