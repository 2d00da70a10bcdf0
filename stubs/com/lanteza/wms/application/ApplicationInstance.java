// Stand-in for the media server host: plain application instance (stream type, storage paths, properties, streams, modules, HTTP streamer contexts).
package com.lanteza.wms.application;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class ApplicationInstance implements IApplicationInstance
{
	protected String name;
	protected Application application;
	protected String streamType = "default";
	protected String streamStoragePath = null;
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties dvrProperties = new WMSProperties();
	protected MediaStreamMap streams = new MediaStreamMap(this);
	protected ModuleFunctions modFunctions = new ModuleFunctions();
	protected Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	public ApplicationInstance(Application application, String name)
	{
		this.application = application;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Application getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	public String getContextStr()
	{
		return application.getName() + "/" + name;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}

	public void setStreamStoragePath(String streamStoragePath)
	{
		this.streamStoragePath = streamStoragePath;
	}

	// the stand-in has no key folder
	public String getStreamKeyPath()
	{
		return null;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public int getMediaReaderContentType(String name)
	{
		Integer contentType = getVHost().getMediaReaderContentTypes().get(name);
		return contentType == null ? 0 : contentType.intValue();
	}

	// the context of the HTTP streamer registered under name in the vhost, created on first use
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		synchronized (httpStreamerContexts)
		{
			IHTTPStreamerApplicationContext appContext = httpStreamerContexts.get(name);
			if (appContext == null && create)
			{
				HTTPStreamerItem httpStreamerItem = getVHost().getHTTPStreamers().get(name);
				if (httpStreamerItem == null)
					return null;
				try
				{
					appContext = (IHTTPStreamerApplicationContext)Class.forName(httpStreamerItem.getAppContextClassName()).newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getHTTPStreamerApplicationContext: " + httpStreamerItem.getAppContextClassName(), e);
					return null;
				}
				appContext.init(this, httpStreamerItem);
				httpStreamerContexts.put(name, appContext);
			}
			return appContext;
		}
	}

	// the stand-in has no play aliases: a name resolves to itself
	public String internalResolvePlayAlias(String name)
	{
		return name;
	}

	public String internalResolvePlayAlias(String name, IHTTPStreamerSession httpSession)
	{
		return name;
	}
}
