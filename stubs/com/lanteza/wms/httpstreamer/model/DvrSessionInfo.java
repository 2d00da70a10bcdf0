// Stand-in for the media server host: plain DVR info of an HTTP session (DVR id, stream versions, playlist request, alignment id).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance = null;
	protected String dvrManagerId = null;
	protected Map<String, String> streamVersions = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest = null;
	protected String alignmentId = null;
	protected long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String alignmentId)
	{
		this(appInstance, dvrManagerId);
		if (streamVersions != null)
			this.streamVersions = streamVersions;
		this.playlistRequest = playlistRequest;
		this.alignmentId = alignmentId;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public Map<String, String> getStreamVersions()
	{
		return streamVersions;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getAlignmentId()
	{
		return alignmentId;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	@Override
	public String toString()
	{
		return "{dvrManagerId:" + dvrManagerId + " request:" + playlistRequest + " alignment:" + alignmentId + "}";
	}
}
