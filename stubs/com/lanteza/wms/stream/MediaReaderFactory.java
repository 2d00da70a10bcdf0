// Stand-in for the media server host: creates the media reader registered under a name (reader name -> class name).
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, Map<String, String> mediaReaders, String name)
	{
		String className = mediaReaders == null ? null : mediaReaders.get(name);
		if (className == null)
			return null;

		try
		{
			return (IMediaReader)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + className, e);
		}
		return null;
	}
}
