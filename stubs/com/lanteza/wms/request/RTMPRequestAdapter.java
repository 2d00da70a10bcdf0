// Stand-in for the media server host: the licence decoding calls; the stand-in decodes nothing.
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fS(byte[] data, String key)
	{
		return null;
	}

	public static String fN(String value)
	{
		return null;
	}
}
