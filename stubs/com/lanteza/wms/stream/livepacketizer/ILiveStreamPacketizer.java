// Stand-in for the media server host: what the host calls on a live stream packetizer.
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String mediaStreamName, String outStreamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void setRepeaterEdge(boolean repeaterEdge);

	public boolean isRepeaterEdge();
}
