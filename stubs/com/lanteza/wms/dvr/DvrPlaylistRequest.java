// Stand-in for the media server host: plain DVR playlist request (start time in ms, live or not).
package com.lanteza.wms.dvr;

public class DvrPlaylistRequest
{
	protected long playlistStart = 0;
	protected boolean liveRequest = true;

	public DvrPlaylistRequest(long playlistStart, boolean liveRequest)
	{
		this.playlistStart = playlistStart;
		this.liveRequest = liveRequest;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public boolean isLiveRequest()
	{
		return liveRequest;
	}

	@Override
	public String toString()
	{
		return "{start:" + playlistStart + " live:" + liveRequest + "}";
	}
}
