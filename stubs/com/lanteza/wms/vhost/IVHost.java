// Stand-in for the media server host: a virtual host and what is registered in it.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Map;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public WMSProperties getProperties();

	public Application getApplication(String name);

	// media reader name -> class name
	public Map<String, String> getMediaReaders();

	// media reader name -> content type (2: playlist)
	public Map<String, Integer> getMediaReaderContentTypes();

	public Map<String, HTTPStreamerItem> getHTTPStreamers();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizers();
}
