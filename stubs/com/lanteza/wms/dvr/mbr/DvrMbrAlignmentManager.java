// Stand-in for the media server host: keeps the playlist alignments by id; a new alignment puts every store on the playlist as it is (offset 0, delta 0).
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrMbrAlignmentManager
{
	private static final DvrMbrAlignmentManager instance = new DvrMbrAlignmentManager();

	private Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static DvrMbrAlignmentManager getInstance()
	{
		return instance;
	}

	/**
	 * @return the alignment of these stores (one per set of stream names), made on first use
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitrates, List<IDvrStreamStore> dvrStores)
	{
		StringBuffer id = new StringBuffer();
		for (IDvrStreamStore dvrStore : dvrStores)
			id.append(id.length() == 0 ? "" : ",").append(dvrStore.getStreamName());

		IDvrMbrPlaylistAlignment alignment = alignments.get(id.toString());
		if (alignment == null)
		{
			PlaylistAlignment newAlignment = new PlaylistAlignment(id.toString());
			for (IDvrStreamStore dvrStore : dvrStores)
				newAlignment.entries.put(dvrStore.getStreamName(), new DvrPlaylistAlignmentEntry());
			alignment = newAlignment;
			alignments.put(alignment.getId(), alignment);
		}
		return alignment;
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return id == null ? null : alignments.get(id);
	}

	static class PlaylistAlignment implements IDvrMbrPlaylistAlignment
	{
		private String id;
		private Map<String, DvrPlaylistAlignmentEntry> entries = new HashMap<String, DvrPlaylistAlignmentEntry>();

		PlaylistAlignment(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}

		public DvrPlaylistAlignmentEntry get(String streamName)
		{
			return entries.get(streamName);
		}

		public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long playlistIndex)
		{
			DvrPlaylistAlignmentEntry pae = get(dvrStore.getStreamName());
			if (pae == null || playlistIndex - pae.indexOffset < 0)
				return null;
			return new DvrMbrAlignedEntry(dvrStore, playlistIndex - pae.indexOffset, pae.delta);
		}

		public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStore, long playlistTime)
		{
			DvrPlaylistAlignmentEntry pae = get(dvrStore.getStreamName());
			if (pae == null)
				return null;

			long storeTime = playlistTime - pae.delta;
			List<DvrManifestEntry> found = dvrStore.getRecordedEntriesWithLimit(dvrStore.hasVideo() ? 9 : 8, storeTime, 1);
			if (found.isEmpty() || found.get(0).getStartTimecode() > storeTime)
				return null;
			return new DvrMbrAlignedEntry(dvrStore, found.get(0).getIndex(), pae.delta);
		}

		public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStore, long storeIndex)
		{
			DvrPlaylistAlignmentEntry pae = get(dvrStore.getStreamName());
			if (pae == null)
				return -1;
			return storeIndex + pae.indexOffset;
		}
	}
}
