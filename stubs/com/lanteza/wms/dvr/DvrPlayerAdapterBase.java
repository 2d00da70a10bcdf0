// Stand-in for the media server host: base of the DVR player adapters; its helpers do the plain arithmetic their names say.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterBase
{
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		return false;
	}

	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appContext)
	{
		return false;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		if (appContext == null || appContext.getAppInstance() == null)
			return null;
		return appContext.getAppInstance().getDvrProperties();
	}

	/**
	 * A live request from the start of the store(s): the stand-in reads no query parameters.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, Map<String, String> queryMap)
	{
		return new DvrPlaylistRequest(0, true);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStores, Map<String, String> queryMap)
	{
		return new DvrPlaylistRequest(0, true);
	}

	/**
	 * @return true when the store holds at least its manager's minimum of chunks
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		int type = dvrStore.hasVideo() ? 9 : 8;
		return getEntries(type, dvrStore, request, true).size() >= dvrStore.getDvrManager().getMinimumAvailableChunks();
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request)
	{
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			if (!isPlaylistReady(dvrStore, request))
				return false;
		}
		return true;
	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpStreamerSession)
	{
		DvrSessionInfo sessionInfo = httpStreamerSession.getDvrSessionInfo();
		if (sessionInfo == null)
			return null;
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(sessionInfo.getAlignmentId());
	}

	protected String determineStreamVersion(IDvrStreamManager dvrManager, String streamName)
	{
		return dvrManager.getCurrentStreamVersion();
	}

	/**
	 * @return the entries of a type (8 audio, 9 video) that end after the request's start (all of them without a request)
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore dvrStore, DvrPlaylistRequest request, boolean convertTimeScale)
	{
		DvrPlaylistRequest dvrRequest = request;
		if (convertTimeScale && request != null)
			dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request);
		long start = dvrRequest == null ? Long.MIN_VALUE : dvrRequest.getPlaylistStart();
		return dvrStore.getRecordedEntriesWithLimit(type, start, Integer.MAX_VALUE);
	}

	/**
	 * Places the entries on the playlist timeline: index through the alignment, times moved by the store's delta.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		List<DvrMbrShiftedEntry> ret = new ArrayList<DvrMbrShiftedEntry>();
		if (entries == null)
			return ret;

		long delta = 0;
		if (mbrAlignment != null)
		{
			DvrPlaylistAlignmentEntry pae = mbrAlignment.get(dvrStore.getStreamName());
			if (pae == null)
				return ret;
			delta = pae.delta;
		}

		for (DvrManifestEntry entry : entries)
		{
			long index = mbrAlignment == null ? entry.getIndex() : mbrAlignment.getPlaylistIndexByStoreIndex(dvrStore, entry.getIndex());
			if (index < 0)
				continue;
			ret.add(new DvrMbrShiftedEntry(entry, index, entry.getStartTimecode() + delta, entry.getStopTimecode() + delta));
		}
		return ret;
	}

	protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		WMSLoggerFactory.getLogger(DvrPlayerAdapterBase.class).warn("DvrPlayerAdapterBase: no shifted entries: store:" + dvrStore + " entries:" + entries + " request:" + request + " alignment:" + (mbrAlignment == null ? null : mbrAlignment.getId()));
	}

	/**
	 * @return time from the first entry's start to the last entry's stop, in ms
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 0;
		return entries.get(entries.size() - 1).stop - entries.get(0).start;
	}

	/**
	 * @return the average bitrate (bits per second) of the entries' chunks, 0 when unknown
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		long bytes = 0;
		long durationMs = 0;
		for (DvrManifestEntry entry : entries)
		{
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			bytes += ((DvrManifestChunkEntry)entry).getSize();
			durationMs += entry.getStopTimecode() - entry.getStartTimecode();
		}
		if (durationMs <= 0)
			return 0;
		return (int)((bytes * 8 * 1000) / durationMs);
	}

	public int calcBitrate(IDvrStreamStore dvrStore, int type, long startTimecode)
	{
		return calcBitrate(dvrStore.getRecordedEntriesWithLimit(type, startTimecode, Integer.MAX_VALUE));
	}

	protected DvrChunk.Header getChunkHeader(DvrChunk chunk)
	{
		return chunk.header;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStore)
	{
		return new DvrBaseEncryptionInfoDelegate();
	}
}
