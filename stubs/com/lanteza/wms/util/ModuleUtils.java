// Stand-in for the media server host: splits an "ext:name" stream name into name and extension.
package com.lanteza.wms.util;

public class ModuleUtils
{
	// returns {name, extension}; the default extension when the name has no prefix
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		int p = streamName.indexOf(':');
		if (p > 0)
			return new String[] {streamName.substring(p + 1), streamName.substring(0, p)};
		return new String[] {streamName, defaultExt};
	}
}
