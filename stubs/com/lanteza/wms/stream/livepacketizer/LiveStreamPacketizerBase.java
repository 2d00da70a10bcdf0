// Stand-in for the media server host: plain packetizer base; passes the host's calls on to the packetizer's internal methods.
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamPacketizerBase implements ILiveStreamPacketizer
{
	protected String mediaStreamName = null;
	protected String outStreamName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamPacketizerItem packetizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean repeaterEdge = false;
	protected long lastTouch = 0;

	public void init(String mediaStreamName, String outStreamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		this.mediaStreamName = mediaStreamName;
		this.outStreamName = outStreamName;
		this.appInstance = appInstance;
		this.packetizerItem = packetizerItem;
	}

	public void startStream(IMediaStream stream)
	{
		internalStartStream(stream);
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		internalHandlePacket(stream, packet);
	}

	public void internalStartStream(IMediaStream stream)
	{
	}

	public void internalResetStream(IMediaStream stream)
	{
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return (appInstance == null ? "" : appInstance.getContextStr()) + "/" + mediaStreamName;
	}

	public void touch(long currentTime)
	{
		this.lastTouch = currentTime;
	}

	public void setRepeaterEdge(boolean repeaterEdge)
	{
		this.repeaterEdge = repeaterEdge;
	}

	public boolean isRepeaterEdge()
	{
		return repeaterEdge;
	}
}
