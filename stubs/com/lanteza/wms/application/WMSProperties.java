// Stand-in for the media server host: a property map with typed getters (values as given or as strings).
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Long.parseLong(value.toString().trim());
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
