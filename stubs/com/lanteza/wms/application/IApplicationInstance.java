// Stand-in for the media server host: an application instance as modules see it.
package com.lanteza.wms.application;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public String getName();

	public Application getApplication();

	public IVHost getVHost();

	public String getContextStr();

	public String getStreamType();

	public WMSProperties getProperties();

	public WMSProperties getHTTPStreamerProperties();

	public WMSProperties getDvrProperties();

	public String getStreamStoragePath();

	public String getStreamKeyPath();

	public MediaStreamMap getStreams();

	public ModuleFunctions getModFunctions();

	public int getMediaReaderContentType(String name);

	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create);
}
