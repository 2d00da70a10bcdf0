// Stand-in for the media server host: an HTTP streamer's per-application settings and sessions.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public String getStreamTypeStr();

	public boolean isHTTPOriginOn();

	public boolean isStreamDomainProtectionActive();

	public int getResponseOnIncompleteChunk();

	public String getCacheControlStatus4xx();

	public Map<String, String> getUserHTTPHeaders();

	public Map<String, String> filterQueryStr(Map<String, String> queryMap);

	public IHTTPStreamerSession getHTTPStreamerSession(String sessionId);

	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession);
}
