// Stand-in for the media server host: the HTTP request view of a server request message.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest implements IHTTPRequest
{
	protected RtmpRequestMessage rtmpRequest;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	public String getHeader(String name)
	{
		return rtmpRequest.getHeader(name);
	}

	public byte[] getHeaderBytes()
	{
		return rtmpRequest.getBytes(0, rtmpRequest.getHeaderLength());
	}

	public byte[] getMsgBytes()
	{
		return rtmpRequest.getBytes(rtmpRequest.getHeaderLength(), rtmpRequest.getContentLength());
	}

	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getRemoteAddr();
	}

	// the stand-in serves whole bodies: no byte range
	public long[] getByteRange()
	{
		return null;
	}
}
