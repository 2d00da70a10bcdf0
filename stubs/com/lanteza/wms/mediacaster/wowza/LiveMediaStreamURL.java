// Stand-in for the media server host: a stream URL's stream name (the last path part); null for a name that is no URL.
package com.lanteza.wms.mediacaster.wowza;

public class LiveMediaStreamURL
{
	public static String decodeURLToStreamName(String url)
	{
		if (url.indexOf("://") < 0)
			return null;
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
