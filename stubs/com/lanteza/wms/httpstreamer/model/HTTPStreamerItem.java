// Stand-in for the media server host: plain holder of an HTTP streamer's configured name, adapter class and application context class.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerItem
{
	protected String name;
	protected String adapterClassName;
	protected String appContextClassName;

	public HTTPStreamerItem(String name, String adapterClassName, String appContextClassName)
	{
		this.name = name;
		this.adapterClassName = adapterClassName;
		this.appContextClassName = appContextClassName;
	}

	public String getName()
	{
		return name;
	}

	public String getAdapterClassName()
	{
		return adapterClassName;
	}

	public String getAppContextClassName()
	{
		return appContextClassName;
	}
}
