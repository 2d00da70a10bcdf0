// Stand-in for the media server host: plain virtual host holding its applications and registrations.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Map;

public class VHost implements IVHost
{
	protected String name;
	protected String homePath;
	protected WMSProperties properties = new WMSProperties();
	protected Map<String, Application> applications = new HashMap<String, Application>();
	protected Map<String, String> mediaReaders = new HashMap<String, String>();
	protected Map<String, Integer> mediaReaderContentTypes = new HashMap<String, Integer>();
	protected Map<String, HTTPStreamerItem> httpStreamers = new HashMap<String, HTTPStreamerItem>();
	protected Map<String, LiveStreamPacketizerItem> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerItem>();

	public VHost(String name, String homePath)
	{
		this.name = name;
		this.homePath = homePath;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public Application getApplication(String name)
	{
		return applications.get(name);
	}

	public void addApplication(Application application)
	{
		applications.put(application.getName(), application);
	}

	public Map<String, String> getMediaReaders()
	{
		return mediaReaders;
	}

	public Map<String, Integer> getMediaReaderContentTypes()
	{
		return mediaReaderContentTypes;
	}

	public Map<String, HTTPStreamerItem> getHTTPStreamers()
	{
		return httpStreamers;
	}

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizers()
	{
		return liveStreamPacketizers;
	}
}
