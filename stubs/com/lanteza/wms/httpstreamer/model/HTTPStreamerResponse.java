// Stand-in for the media server host: the HTTP response view of a server response message.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse implements IHTTPResponse
{
	protected RtmpResponseMessage rtmpResponse;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public RtmpResponseMessage getRTMPResponse()
	{
		return rtmpResponse;
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		rtmpResponse.removeHeader(name);
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
}
