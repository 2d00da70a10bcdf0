// Stand-in for the media server host: the session an adapter found or created, and whether it was created.
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;

	public HTTPSessionGetResponse(IHTTPStreamerSession httpStreamerSession, boolean didCreate)
	{
		this.httpStreamerSession = httpStreamerSession;
		this.didCreate = didCreate;
	}
}
