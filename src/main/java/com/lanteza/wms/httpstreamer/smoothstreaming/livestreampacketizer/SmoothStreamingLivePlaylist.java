package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live playlist read from a SMIL file: the audio stream and one entry per video bitrate, kept in playlist order.
 */
public class SmoothStreamingLivePlaylist
{
	protected String audioStreamName = null;
	protected String audioBitrate = null;
	protected int entryBitrateTotal = 0;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryType = 0;

	/**
	 * Keyed by bitrate string in insertion order. entryList keeps the same entries by index.
	 */
	protected Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	protected List<SmoothStreamingLivePlaylistEntry> entryList = new ArrayList<SmoothStreamingLivePlaylistEntry>();

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	/**
	 * Adds an entry under its bitrate; the entry's index is its place in the playlist.
	 */
	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The index is taken before the add, so it always equals the entry's position in
		// entryList. Putting a bitrate twice adds a second list entry, while the map keeps only
		// the last one.
		entry.setIndex(entryList.size());
		entryList.add(entry);
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An index out of range gives null rather than an exception.
		if (index < 0 || index >= entryList.size())
			return null;
		return entryList.get(index);
	}

	public List<String> getBitrates()
	{
		// A copy, so callers cannot change the keys.
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * Re-keys the entries: each bitrate found in bitrateMap is replaced by the bitrate it maps to, order kept.
	 */
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> mapEntry : entries.entrySet())
		{
			// Bitrates missing from bitrateMap keep their key. If two bitrates map to the same
			// value, the later entry takes the key. entryList and the indexes do not change.
			String bitrate = bitrateMap.get(mapEntry.getKey());
			if (bitrate == null)
				bitrate = mapEntry.getKey();
			mapEntry.getValue().setBitrate(bitrate);
			newEntries.put(bitrate, mapEntry.getValue());
		}
		entries = newEntries;
	}

	/**
	 * @return the names of the playlist's streams, the audio stream first, each name once
	 */
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		if (audioStreamName != null)
			ret.add(audioStreamName);
		for (SmoothStreamingLivePlaylistEntry entry : entryList)
		{
			String streamName = entry.getStreamName();
			// Null names are skipped. A name already listed, including the audio stream, is not
			// added again.
			if (streamName != null && !ret.contains(streamName))
				ret.add(streamName);
		}
		return ret;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
