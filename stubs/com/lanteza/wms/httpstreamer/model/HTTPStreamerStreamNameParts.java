// Stand-in for the media server host: a requested stream name resolved into name, extension and repeater name.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
