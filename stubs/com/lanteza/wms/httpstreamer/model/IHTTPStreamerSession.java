// Stand-in for the media server host: an HTTP streaming session as adapters and modules see it.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.Map;

public interface IHTTPStreamerSession
{
	public String getSessionId();

	public void setSessionId(String sessionId);

	public int getSessionType();

	public IApplicationInstance getAppInstance();

	public void setHTTPStreamerApplicationContext(IHTTPStreamerApplicationContext appContext);

	public void extractHTTPRequestInfo(IHTTPRequest req);

	public void touch(long curTime);

	public void shutdown();

	public boolean isValidated();

	public void setValidated(boolean validated);

	public boolean isActive();

	public boolean getAndClearNotifyCreate();

	public boolean checkAndSetPlayLogged();

	public boolean isAcceptSession();

	public boolean isRedirectSession();

	public String getRedirectSessionURL();

	public void doSessionRedirect(IHTTPResponse res);

	public boolean isHTTPOrigin();

	public void setHTTPOrigin(boolean httpOrigin);

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public IMediaStream getStream();

	public String getUserQueryStr();

	public long getPlayStart();

	public long getPlayDuration();

	public long getPlaySeek();

	public String getVODTranscodeNGRP();

	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public void addUserHTTPHeaders(IHTTPResponse res);

	public DvrSessionInfo getDvrSessionInfo();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public void lockRepeaterStreams(List<String> streamNames, String packetizer, String repeater, String streamTypeStr);

	public IOPerformanceCounter getIOPerformanceCounter();

	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo);

	public TranscoderVODSession getTranscoderVODSession();

	public Object getTranscoderVODIndex();

	public List<String> getTranscoderVODIndexDestinationsOrder();

	@SuppressWarnings("rawtypes")
	public Map getTranscoderVODIndexDestinationsMap();
}
