// Stand-in for the media server host: in-memory DVR store holding the chunks and codec entries a caller adds; it is its own manifest.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DvrStreamStoreBase implements IDvrStreamStore, IDvrManifest
{
	protected IDvrStreamManager dvrManager = null;
	protected String streamName = null;
	protected String smoothRandomString = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

	protected Map<Integer, List<DvrManifestChunkEntry>> entries = new HashMap<Integer, List<DvrManifestChunkEntry>>();
	protected Map<Integer, List<DvrChunk>> chunks = new HashMap<Integer, List<DvrChunk>>();
	protected List<DvrManifestCodecEntry> codecEntries = new ArrayList<DvrManifestCodecEntry>();
	protected Map<Long, Long> timeMap = new HashMap<Long, Long>();

	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Adds a recorded chunk of a type (8 audio, 9 video); its index is its place among the chunks of that type.
	 */
	public DvrManifestChunkEntry addChunk(int type, long startTimecode, long stopTimecode, byte[] bytes)
	{
		List<DvrManifestChunkEntry> typeEntries = getTypeEntries(type);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, typeEntries.size(), startTimecode, stopTimecode, bytes.length);
		typeEntries.add(entry);
		chunks.get(type).add(new DvrChunk(bytes));
		return entry;
	}

	public void addCodecEntry(DvrManifestCodecEntry codecEntry)
	{
		codecEntries.add(codecEntry);
	}

	private List<DvrManifestChunkEntry> getTypeEntries(int type)
	{
		List<DvrManifestChunkEntry> ret = entries.get(type);
		if (ret == null)
		{
			ret = new ArrayList<DvrManifestChunkEntry>();
			entries.put(type, ret);
			chunks.put(type, new ArrayList<DvrChunk>());
		}
		return ret;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IDvrManifest getManifest()
	{
		return this;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return "[" + streamName + "]";
	}

	public boolean isLive()
	{
		return true; // recorded live: no recorder ends it
	}

	public boolean isLoaded()
	{
		return true; // in memory: always loaded
	}

	public boolean hasAudio()
	{
		return !getTypeEntries(8).isEmpty();
	}

	public boolean hasVideo()
	{
		return !getTypeEntries(9).isEmpty();
	}

	public int getDvrStorageWindowSeconds()
	{
		return 0; // no storage window: every chunk is kept
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		List<DvrManifestChunkEntry> typeEntries = getTypeEntries(type);
		if (index < 0 || index >= typeEntries.size())
			return null;
		return typeEntries.get(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		for (DvrManifestChunkEntry entry : getTypeEntries(type))
		{
			if (entry.getStartTimecode() == timecode)
				return entry;
		}
		return null;
	}

	/**
	 * @return up to limit entries of a type, from the one that ends after startTimecode on
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit)
	{
		List<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();
		for (DvrManifestChunkEntry entry : getTypeEntries(type))
		{
			if (ret.size() >= limit)
				break;
			if (entry.getStopTimecode() > startTimecode)
				ret.add(entry);
		}
		return ret;
	}

	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		List<DvrChunk> typeChunks = chunks.get(type);
		if (typeChunks == null || index < 0 || index >= typeChunks.size())
			return null;
		return typeChunks.get(index);
	}

	public DvrChunk getDvrChunkNearTime(int type, long timecode, long tolerance)
	{
		for (DvrManifestChunkEntry entry : getTypeEntries(type))
		{
			if (Math.abs(entry.getStartTimecode() - timecode) <= tolerance)
				return chunks.get(type).get((int)entry.getIndex());
		}
		return null;
	}

	/**
	 * @return the last codec entry that starts at or before timecode
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long timecode)
	{
		DvrManifestCodecEntry ret = null;
		for (DvrManifestCodecEntry codecEntry : codecEntries)
		{
			if (codecEntry.getStartTimecode() <= timecode)
				ret = codecEntry;
		}
		return ret;
	}

	public Map<Long, Long> getTimeMap()
	{
		return timeMap;
	}

	@Override
	public String toString()
	{
		return getContextStr();
	}
}
