// Stand-in for the media server host: the HTTP response an adapter fills (status, headers, body).
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtmpResponseMessage
{
	// -1: the adapter has set no status (a chunked message in progress gets no answer)
	protected int responseCode = -1;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected ByteArrayOutputStream body = new ByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		headers.remove(name);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	// bytes of the status line and header lines as they go out
	public int getHeaderSize()
	{
		int size = 17;
		for (Map.Entry<String, String> header : headers.entrySet())
			size += header.getKey().length() + 2 + header.getValue().length() + 2;
		return size + 2;
	}

	public void appendBody(byte[] buffer, int offset, int len)
	{
		body.write(buffer, offset, len);
	}

	public int getBodyLength()
	{
		return body.size();
	}
}
