// Stand-in for the media server host: an HTTP request as adapters and authenticators read it.
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getHeader(String name);

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();

	public int getContentLength();

	public String getRemoteAddr();
}
