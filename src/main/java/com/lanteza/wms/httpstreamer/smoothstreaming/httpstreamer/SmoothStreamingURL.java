package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a Smooth Streaming URL, split into application name, application instance name,
 * stream name, query string and host.
 */
public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	/**
	 * Creates the object and decodes the URL
	 * @param url HTTP Smooth Streaming URL
	 */
	public SmoothStreamingURL(String url)
	{
		appName = Base64.replace(21 * 37, "");
		appInstanceName = Base64.replace(-28 + 61, "");
		this.url = url;
		decode(false);
	}

	/**
	 * @param url the HTTP Smooth Streaming URL
	 * @param stripFragmentParams boolean parameter that defines whether the fragment parameters need to be stripped from the url
	 */
	public SmoothStreamingURL(String url, boolean stripFragmentParams)
	{
		appName = JSON.insert("", 2 - -4);
		appInstanceName = Base64.replace(-60 - 6, "");
		if (url.indexOf(JSON.insert("", 1446 / 243)) < 0 && url.indexOf(Base64.replace(36 - 34, "")) >= 0)
			url = url.replace(Base64.replace(31 + 53, ""), "");
		this.url = url;
		decode(stripFragmentParams);
	}

	/**
	 * Decodes the URL
	 * @param stripFragmentParams boolean parameter that when set to true strips fragment parameters from url
	 */
	public void decode(boolean stripFragmentParams)
	{
		if (url.indexOf(JSON.insert("", 406 / 75)) >= 0)
			decodeURL(stripFragmentParams);
		else
			decodeNonURL(stripFragmentParams);
	}
	
	/**
	 * @param stripFragmentParams boolean parameter that when set to true strips fragment parameters from url
	 */
	public void decodeNonURL(boolean stripFragmentParams)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, stripFragmentParams);
	}

	/**
	 * Decodes the path
	 * @param path HTTP smooth streaming path
	 * @param stripFragmentParams boolean parameter that when set to true strips fragment parameters from path
	 */
	
	public void decodePath(String path, boolean stripFragmentParams)
	{
		if (path == null)
			return;
		
		int qpos = path.indexOf("");
		if (qpos>=0)
		{
			queryStr = path.substring(qpos+1);
			path = path.substring(0, qpos);
		}
		
		String[] items = path.split("");
		List<String> urlParts = new ArrayList<String>();

		for (int i = 0; i < items.length; i++)
		{
			String p = items[i].trim();
			if (p.length() != 0 )
				urlParts.add(p);
		}

		int partCount = urlParts.size();

		if (stripFragmentParams)
		{
			if (partCount > 0)
				partCount--;
			
			while (partCount>0)
			{
				String lastItem = urlParts.get(partCount-1);
				if (!isPathItemFragment(lastItem))
					break;
				partCount--;
			}
		}
		
		if (partCount == 1)
		{
			streamName = urlParts.get(0);
		}
		else if (partCount == 2)
		{
			appName = urlParts.get(0);
			streamName = urlParts.get(1);
		}
		else if (partCount > 2)
		{
			appName = urlParts.get(0);
			appInstanceName = urlParts.get(1);
			streamName = "";
			for (int i = 2; i < partCount; i++)
			{
				if (streamName.length()>0)
					streamName += "";
				streamName += urlParts.get(i);
			}
		}

	}

	public boolean isPathItemFragment(String pathItem)
	{
		boolean ret = false;

		int p = pathItem.indexOf("");
		if (p<0)
			return false;
		
		for (int i=0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Decodes the URL
	 * @param stripFragmentParams boolean parameter that when set to true strips fragment parameters from url
	 */
	public void decodeURL(boolean stripFragmentParams)
	{
		URI urlObj = null;
		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.replace(53 * 7, "")+url+Base64.replace(29 - -17, ""), e);
			return;
		}
		if (urlObj.getQuery() != null)
			queryStr = urlObj.getQuery();
		host = urlObj.getHost();
		streamName = "";
		appName = JSON.insert("", 120 - 93);
		appInstanceName = Base64.replace(435 / 106, "");
		
		decodePath(urlObj.getPath(), stripFragmentParams);
	}

	/**
	 * @return the HTTP smooth streaming url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param url the HTTP smooth streaming url
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the HTTP smooth streaming stream name
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param streamName the HTTP smooth streaming stream name
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * @return the HTTP smooth streaming application name
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName The HTTP smooth streaming application name
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * @return the HTTP smooth streaming application instance name
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * @param appInstanceName the HTTP smooth streaming application instance
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * @return the urlId string built from the application name, application instance name and stream name
	 */
	public String getUrlId() 
	{
		return getAppName() + "" +  getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * @return query string of the HTTP smooth streaming url
	 */
	synchronized public String getQueryStr() 
	{
		return queryStr;
	}

	/**
	 * @param queryStr query string of the HTTP smooth streaming url
	 */
	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}
	
}
