// Stand-in for the media server host: plain HTTP streaming session (id, state flags, stream name, play range, domain names, DVR and transcoder holders).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static class ConnectionHolder
	{
		protected int connectionType = 0;

		public void setConnectionType(int connectionType)
		{
			this.connectionType = connectionType;
		}
	}

	protected ConnectionHolder connectionHolder = new ConnectionHolder();
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = 0;
	protected int sessionTimeout = 0;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String ipAddress = null;
	protected long lastTouch = 0;
	protected boolean shutdown = false;
	protected boolean validated = false;
	protected boolean active = true;
	protected boolean notifyCreate = true;
	protected boolean playLogged = false;
	protected boolean acceptSession = true;
	protected boolean redirectSession = false;
	protected String redirectSessionURL = null;
	protected boolean httpOrigin = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected IMediaStream stream = null;
	protected String userQueryStr = null;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = -1;
	protected String vodTranscodeNGRP = null;
	protected Set<String> streamDomainStrs = new HashSet<String>();
	protected Set<String> lockedRepeaterStreams = new HashSet<String>();
	protected DvrSessionInfo dvrSessionInfo = null;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected Map<String, HTTPStreamerFileInfo> fileInfos = new HashMap<String, HTTPStreamerFileInfo>();
	protected TranscoderVODSession transcoderVODSession = null;
	protected Object transcoderVODIndex = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	@SuppressWarnings("rawtypes")
	protected Map transcoderVODIndexDestinationsMap = new HashMap();

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setHTTPStreamerApplicationContext(IHTTPStreamerApplicationContext appContext)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
	}

	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		ipAddress = req.getRemoteAddr();
	}

	public void touch(long curTime)
	{
		lastTouch = curTime;
	}

	// ends the session; a session whose create notice went out sends its destroy notice
	public void shutdown()
	{
		if (shutdown)
			return;
		shutdown = true;
		active = false;
		if (!notifyCreate && appInstance != null && this instanceof IHTTPSessionNotify)
			((IHTTPSessionNotify)this).notifyHTTPSessionDestroy(appInstance, this);
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public boolean isActive()
	{
		return active;
	}

	public synchronized boolean getAndClearNotifyCreate()
	{
		boolean ret = notifyCreate;
		notifyCreate = false;
		return ret;
	}

	public synchronized boolean checkAndSetPlayLogged()
	{
		boolean ret = playLogged;
		playLogged = true;
		return ret;
	}

	// the stand-in keeps no per-session logging values
	public void updateLoggingValues()
	{
	}

	public void clearLoggingValues()
	{
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void doSessionRedirect(IHTTPResponse res)
	{
		res.setResponseCode(302);
	}

	public boolean isHTTPOrigin()
	{
		return httpOrigin;
	}

	public void setHTTPOrigin(boolean httpOrigin)
	{
		this.httpOrigin = httpOrigin;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		synchronized (this.streamDomainStrs)
		{
			this.streamDomainStrs.addAll(streamDomainStrs);
		}
	}

	// valid when the session has no domain names yet or has this one
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrs)
		{
			return streamDomainStrs.isEmpty() || streamDomainStrs.contains(streamDomainStr);
		}
	}

	// the application context's user headers
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		if (appContext == null)
			return;
		for (Map.Entry<String, String> header : appContext.getUserHTTPHeaders().entrySet())
			res.setHeader(header.getKey(), header.getValue());
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	// the stand-in has no repeater: it keeps the names
	public void lockRepeaterStreams(List<String> streamNames, String packetizer, String repeater, String streamTypeStr)
	{
		synchronized (lockedRepeaterStreams)
		{
			lockedRepeaterStreams.addAll(streamNames);
		}
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (fileInfos)
		{
			fileInfos.put(name, fileInfo);
		}
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public Object getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	public void setTranscoderVODIndex(Object transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	@SuppressWarnings("rawtypes")
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}
}
