// Stand-in for the media server host: an HTTP response as adapters and sessions fill it.
package com.lanteza.wms.http;

public interface IHTTPResponse
{
	public void setResponseCode(int responseCode);

	public void setHeader(String name, String value);

	public void removeHeader(String name);

	public int getHeaderSize();
}
