// Stand-in for the media server host: whether a session was validated and is active.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
	public boolean isValidated = false;
	public boolean isActive = false;
}
