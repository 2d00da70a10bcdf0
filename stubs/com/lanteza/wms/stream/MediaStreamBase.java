// Stand-in for the media server host: plain stream (name, extension, stream map, packetizer names, I/O counter).
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.IOPerformanceCounter;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase implements IMediaStream
{
	// the server's licence information: the stand-in has none, so this map stays empty
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();

	protected MediaStreamMap streams = null;
	protected int clientId = -1;
	protected WMSProperties properties = null;
	protected String name = null;
	protected String streamExt = null;
	protected String queryStr = null;
	protected String liveStreamPacketizer = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public void init(MediaStreamMap streams, int clientId, WMSProperties properties)
	{
		this.streams = streams;
		this.clientId = clientId;
		this.properties = properties;
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, int playStart, int playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		return (streams == null ? "" : streams.getAppInstance().getContextStr()) + "/" + name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
