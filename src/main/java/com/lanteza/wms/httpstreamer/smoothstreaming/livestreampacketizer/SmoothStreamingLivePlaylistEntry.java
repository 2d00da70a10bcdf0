/*
 * Holds one rendition of a live playlist: the stream name and extension it plays, its bitrate key
 * and the bitrate figures copied from the playlist. SmoothStreamingLivePlaylist.put sets the
 * entry's index, and remapBitrates rewrites its bitrate. getStreamNames reads the stream name to
 * list each stream once.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live playlist: the stream it plays, its bitrate key and its place in the playlist.
 */
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * This is the entry's position in the playlist's entryList at the time put was called;
	 * get(int) looks it up by that position.
	 */
	protected int index = 0;
	/**
	 * Matches the key the playlist stores this entry under; remapBitrates sets it to the new key
	 * so the two stay equal.
	 */
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int bitrateNum = 0;
	protected String streamName = null;
	protected String streamExt = null;
	protected int entryBitrateTotal = 0;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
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
