// Stand-in for the media server host: plain holder of a served file's name, length and duration (seconds).
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	protected String name;
	protected long length;
	protected double duration;

	public HTTPStreamerFileInfo(String name, long length, double duration)
	{
		this.name = name;
		this.length = length;
		this.duration = duration;
	}

	public String getName()
	{
		return name;
	}

	public long getLength()
	{
		return length;
	}

	public double getDuration()
	{
		return duration;
	}
}
