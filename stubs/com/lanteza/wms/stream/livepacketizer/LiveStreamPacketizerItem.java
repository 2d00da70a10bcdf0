// Stand-in for the media server host: plain holder of a packetizer's configured name and class.
package com.lanteza.wms.stream.livepacketizer;

public class LiveStreamPacketizerItem
{
	protected String name = null;
	protected String className = null;

	public LiveStreamPacketizerItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}
}
