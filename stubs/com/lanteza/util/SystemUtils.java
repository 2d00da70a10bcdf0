// Stand-in for the media server host: ${NAME} expansion from a map of values.
package com.lanteza.util;

import java.util.Map;

public class SystemUtils
{
	// replaces each ${NAME} whose NAME is in the map; others are left as they are
	public static String expandEnvironmentVariables(String str, Map<String, String> env)
	{
		if (str == null)
			return null;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			String name = str.substring(start + 2, end);
			sb.append(str, pos, start);
			if (env.containsKey(name))
				sb.append(env.get(name));
			else
				sb.append(str, start, end + 1);
			pos = end + 1;
		}
		return sb.toString();
	}
}
