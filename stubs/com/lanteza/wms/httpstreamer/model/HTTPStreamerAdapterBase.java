// Stand-in for the media server host: plain HTTP streamer adapter base; the small helpers the adapters call (sessions, contexts, stream names, responses).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoSession;

public abstract class HTTPStreamerAdapterBase
{
	private static final AtomicLong nextSessionId = new AtomicLong(1);

	protected IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	protected String adapterName = null;
	protected int sessionProtocol = 0;
	protected DvrPlayerAdapterBase dvrPlayerAdapter = null;
	protected long lastHTTPOriginLicenseCheck = -1;
	// names of the packetizers and repeaters the host configured for this adapter
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = null;
	protected String dvrRepeater = null;

	public abstract void service(IoSession session, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes);

	public void init()
	{
	}

	public boolean canHandle(String path)
	{
		return true;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getAdapterName()
	{
		return adapterName;
	}

	public void setAdapterName(String adapterName)
	{
		this.adapterName = adapterName;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	// the stand-in has no request rules of its own
	public boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse res)
	{
		return true;
	}

	// the stand-in keeps no per-thread logging context
	public void setThreadContext(IApplicationInstance appInstance)
	{
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean create)
	{
		Application application = vhost.getApplication(appName);
		if (application == null)
			return null;
		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
		if (appInstance == null)
			return null;
		return appInstance.getHTTPStreamerApplicationContext(adapterName, create);
	}

	public boolean isLive(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().startsWith("live");
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().endsWith("-edge");
	}

	public boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		return appInstance.getStreamType().indexOf("dvr") >= 0;
	}

	public String determineDvrId(boolean isDvr, boolean isRepeater)
	{
		if (!isDvr)
			return null;
		return isRepeater ? dvrRepeater : dvrPacketizer;
	}

	// the name a session may be limited to
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return streamName;
	}

	// "ext:name" -> name and extension; a live repeater also repeats the name
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		if (streamName == null)
			return parts;
		String[] split = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		parts.resolvedName = split[0];
		parts.streamExt = split[1];
		if (isRepeater)
			parts.repeaterName = split[0];
		return parts;
	}

	// a file under the application's content folder
	public boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		return new File(appCtx.getAppInstance().getStreamStoragePath(), resolvedName).exists();
	}

	// the stand-in has no repeater transport: nothing is started
	public void startLiveStreamRepeat(IHTTPStreamerApplicationContext appCtx, String repeaterName)
	{
	}

	public void startDvrRepeat(IHTTPStreamerApplicationContext appCtx, String repeaterName)
	{
	}

	public List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> ret = new ArrayList<Long>();
		for (String bitrate : bitrates)
			ret.add(Long.valueOf(bitrate));
		return ret;
	}

	public String determineDvrStreamVersion(Map<String, String> streamVersions, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersion = streamVersions.get(streamName);
		if (streamVersion == null)
		{
			streamVersion = dvrStreamManager.getCurrentStreamVersion();
			streamVersions.put(streamName, streamVersion);
		}
		return streamVersion;
	}

	// the version the session's DVR info holds for the stream, or the current one
	public String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		Map<String, String> streamVersions = dvrSessionInfo == null ? new HashMap<String, String>() : dvrSessionInfo.getStreamVersions();
		return determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName);
	}

	// the session of that id in the context, or a new one from the factory
	public HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory sessionFactory, IHTTPStreamerApplicationContext appCtx, String sessionId, String streamDomainStr, boolean isHTTPOriginOn, boolean isDvr, long curTime)
	{
		if (sessionId != null)
		{
			IHTTPStreamerSession httpSession = appCtx.getHTTPStreamerSession(sessionId);
			if (httpSession != null)
				return new HTTPSessionGetResponse(httpSession, false);
		}

		IHTTPStreamerSession httpSession = sessionFactory.createHTTPSessionInstance();
		httpSession.setSessionId(sessionId != null ? sessionId : nextSessionId.getAndIncrement() + "");
		httpSession.setHTTPStreamerApplicationContext(appCtx);
		httpSession.setHTTPOrigin(isHTTPOriginOn);
		httpSession.extractHTTPRequestInfo(req);
		if (streamDomainStr != null)
			httpSession.addStreamDomainStrs(Arrays.asList(streamDomainStr));
		httpSession.touch(curTime);
		appCtx.addHTTPStreamerSession(httpSession);
		return new HTTPSessionGetResponse(httpSession, true);
	}

	// the stand-in has no access rules: the session is marked validated and reports whether it is active
	public HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String requestType, IHTTPStreamerSession httpSession, String remoteAddr, long curTime, boolean isDvr, boolean isLive)
	{
		httpSession.setValidated(true);
		HTTPStreamerSessionValid ret = new HTTPStreamerSessionValid();
		ret.isValidated = httpSession.isValidated();
		ret.isActive = httpSession.isActive();
		return ret;
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		if (httpSession instanceof IHTTPSessionNotify)
			((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
	}

	// the context's user headers and its cache-control for 4xx answers (the cache-control header's name is hidden in the module, as in its other setHeader calls)
	public void setHTTPResponseHeader4xx(IHTTPResponse res, IHTTPStreamerApplicationContext appCtx)
	{
		if (appCtx == null)
			return;
		for (Map.Entry<String, String> header : appCtx.getUserHTTPHeaders().entrySet())
			res.setHeader(header.getKey(), header.getValue());
		res.setHeader("", appCtx.getCacheControlStatus4xx());
	}

	public String getHTTPDate()
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	// the whole body (the stand-in has no byte ranges)
	public int setResponseBody(byte[] body, long[] byteRange, HTTPStreamerResponse res)
	{
		res.getRTMPResponse().appendBody(body, 0, body.length);
		return body.length;
	}

	public int setResponseBody(List<IPacketFragment> fragments, long[] byteRange, HTTPStreamerResponse res)
	{
		int len = 0;
		for (IPacketFragment fragment : fragments)
		{
			res.getRTMPResponse().appendBody(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			len += fragment.getLen();
		}
		return len;
	}
}
