// Stand-in for the media server host: a stream as modules see it.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.IOPerformanceCounter;

public interface IMediaStream
{
	public void init(MediaStreamMap streams, int clientId, WMSProperties properties);

	public void setName(String name, String oldName, String streamExt, String queryStr, int playStart, int playLen, int playReset);

	public String getName();

	public String getContextStr();

	public MediaStreamMap getStreams();

	public String getLiveStreamPacketizer();

	public IOPerformanceCounter getMediaIOPerformance();

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
