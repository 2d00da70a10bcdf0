// Stand-in for the media server host: query string split and assembly.
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	// "a=1&b=2&c" -> {a=1, b=2, c=null}, in order; values are kept as they are in the URL
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;

		for (String part : queryStr.split("&"))
		{
			if (part.length() == 0)
				continue;
			int pos = part.indexOf('=');
			if (pos >= 0)
				ret.put(part.substring(0, pos), part.substring(pos + 1));
			else
				ret.put(part, null);
		}
		return ret;
	}

	public static String assembleQueryStr(Map<String, String> queryMap)
	{
		StringBuilder sb = new StringBuilder();
		if (queryMap == null)
			return "";

		for (Map.Entry<String, String> entry : queryMap.entrySet())
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(entry.getKey());
			if (entry.getValue() != null)
				sb.append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
