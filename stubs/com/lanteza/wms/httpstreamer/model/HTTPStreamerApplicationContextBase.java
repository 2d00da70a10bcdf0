// Stand-in for the media server host: plain HTTP streamer application context (settings, user headers, query-string filter, sessions by id).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();
	// cache-control values are hidden in the module (empty); the stand-in's default is the same
	protected String cacheControlStatus4xx = "";
	protected int responseOnIncompleteChunk = 0;
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = false;
	protected Map<String, String> userHTTPHeaders = new LinkedHashMap<String, String>();
	protected Set<String> queryStrRemoveStrs = new HashSet<String>();
	protected Map<String, IHTTPStreamerSession> httpStreamerSessions = new HashMap<String, IHTTPStreamerSession>();

	// the settings come from the application instance's HTTP streamer properties
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		this.properties = appInstance.getHTTPStreamerProperties();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	public Map<String, String> getUserHTTPHeaders()
	{
		return userHTTPHeaders;
	}

	// "name: value|name: value" -> map
	public Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		Map<String, String> headerMap = new LinkedHashMap<String, String>();
		for (String header : headersStr.split("\\|"))
		{
			int p = header.indexOf(':');
			if (p > 0)
				headerMap.put(header.substring(0, p).trim(), header.substring(p + 1).trim());
		}
		return headerMap;
	}

	// comma-separated query parameter names that filterQueryStr removes
	public void addQueryStrRemoveStr(String names)
	{
		for (String name : names.split(","))
		{
			if (name.trim().length() > 0)
				queryStrRemoveStrs.add(name.trim());
		}
	}

	public Map<String, String> filterQueryStr(Map<String, String> queryMap)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>(queryMap);
		ret.keySet().removeAll(queryStrRemoveStrs);
		return ret;
	}

	public IHTTPStreamerSession getHTTPStreamerSession(String sessionId)
	{
		synchronized (httpStreamerSessions)
		{
			return httpStreamerSessions.get(sessionId);
		}
	}

	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpStreamerSessions)
		{
			httpStreamerSessions.put(httpSession.getSessionId(), httpSession);
		}
	}
}
