/*
 * Serves Smooth Streaming over the server's HTTP-on-RTMP connections: manifests, media and data
 * fragments, a client access policy file, and publish requests. service is the entry point. It
 * splits periodic messages of type 3, which replay a parked request or enforce idle and stall
 * limits, from real requests, which serviceMsg routes by URL suffix to one handler. Each media
 * handler parses the URL header, finds the application context, gets or creates an HTTP streamer
 * session, runs the same validation chain and writes the body through setResponseBody. When
 * content is not ready, a handler sets keepOpen and parks the request on RtmpSessionInfo, so
 * service keeps retrying it until requestTimeout passes. init loads the timeouts and query
 * parameter names, and the handlers share the cached policy text and the base class's
 * lastHTTPOriginLicenseCheck.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Adapter that also acts as the IHTTPSessionFactory passed to getOrCreateSession, so the handlers
 * can cast the sessions they get back to HTTPStreamerSessionSmoothStreamer.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static switch shared by all adapter instances; when true, the handlers print request URLs,
	 * manifests and byte counts to standard output instead of the logger.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Resolved in init from adapter properties, two vhost properties and the logger level; gates
	 * logging in canHandle, serviceMsg and onISMVData.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a cached client access policy stays valid. Example: read at t=10000, a request
	 * at t=14000 reuses the cached text, and one at t=15001 rereads the file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Default path template; init may replace it from a property, and getClientAccessPolicyFile
	 * expands variables in it once.
	 */
	protected String clientAccessPolicyPath = Base64.replace(49 * 33, "");
	/**
	 * Set once getClientAccessPolicyFile has expanded clientAccessPolicyPath, so the expansion is
	 * not applied twice to an already rewritten path.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last successful read of the policy file; -1 means no read yet.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text; null or empty makes onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may wait before service gives up on it with 404. Example:
	 * created at t=1000, still pending at t=13500, waited 12500 > 12000, so the client gets 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection flagged close-on-idle and having
	 * nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for connections not flagged close-on-idle; also the limit for how long queued
	 * output may stay unchanged before service treats the connection as stalled and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Names of the query parameters for play start, duration, seek and ngrp. The handlers look
	 * them up in the request query, and onManifest writes them into manifest templates so clients
	 * send them back on fragment requests.
	 */
	protected String playStartQueryParameter = JSON.insert("", 9 * 7);
	protected String playDurationQueryParameter = JSON.insert("", -26 - 52);
	protected String playSeekQueryParameter = Base64.replace(52 - 10, "");
	protected String ngrpQueryParameter = JSON.insert("", 59 * 51);
	
	/**
	 * Debug bookkeeping for one Smooth Streaming session id, holding fragment requests that have
	 * not yet been answered.
	 */
	class DebugSession
	{
		/**
		 * Keyed by the fragment start timecode as a string, the key the handlers use when they add
		 * and remove entries.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * One outstanding fragment request; fragmentType uses the same values as the fragment handlers
	 * (9 video, 8 audio).
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String requestKey = null;
	}
	
	/**************************************************************************
	 * Debugging code
	 *************************************************************************/ 
	private Map<String, DebugSession> debugSessions = null;
	
	/**
	 * Prints the outstanding debug requests once a second without end; an exception is printed and
	 * the loop carries on.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		public void run()
		{
			System.out.println(JSON.insert("", -66 - 28));
			while (true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000L);
				}
				catch (Exception e)
				{
					System.out.println(Base64.replace(19 * 37, "") + e.toString());
				}
			}
		}
	}
		
	private DebugThread debugThread = null;
	/**************************************************************************/
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}
	
	/**
	 * super.init must run first because later steps read super.properties and super.vhost. Each
	 * property lookup passes the current field as its default, so an unset property keeps the
	 * value above.
	 */
	public void init()
	{
		super.init();
		
		setSessionProtocol(0);
		// The handlers later cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming to build DVR
		// manifests and fetch fragments, so this assignment must stay of that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Only sets the template; variables in it are expanded lazily by getClientAccessPolicyFile
		// once vhost details are at hand.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.replace(-52 - 27, ""), clientAccessPolicyPath);

		// Timeouts in milliseconds that service uses for pending-request expiry, close-on-idle,
		// keep-alive and stalled writes.
		requestTimeout = getProperties().getPropertyInt(Base64.replace(-8 - -3, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.replace(1439 / 240, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.replace(17 * 3, ""), tcpKeepAliveTimeout);

		// Custom names replace the defaults both when reading request queries and when writing
		// manifest URL templates, so both sides stay consistent.
		playStartQueryParameter = getProperties().getPropertyStr(Base64.replace(21 - 62, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.insert("", 1118 / 178), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.insert("", 841 / 139), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.insert("", -3 - 41), ngrpQueryParameter);
		
		// debugLog can be enabled by the adapter properties, the vhost properties or the logger's debug level
		debugLog = getProperties().getPropertyBoolean(JSON.insert("", 43 * 57), debugLog);
		// Each vhost lookup uses the previous result as its default, so a vhost property that is
		// set, even to false, overrides the adapter property.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.insert("", 374 / 85), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.insert("", 56 + 31), debugLog);
		// The logger's debug level can only turn debugLog on, never off, because it runs last and
		// only assigns true.
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Hands a trimmed path to the base class check and logs the path and result when debugLog is
	 * on.
	 */
	public boolean canHandle(String path)
	{
		int p = path.indexOf("");
		if (p >= 0)
			path = path.substring(0, p);
		
		boolean canHandle = super.canHandle(path);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 115 - 40)+path+JSON.insert("", 478 / 127)+canHandle);
		return canHandle;
	}

	/**
	 * Builds one line per outstanding DebugRequest with session key, request key and fragment
	 * type, and prints the report to standard output.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(33 * 63, ""));
		// Same lock the fragment handlers take when adding or removing entries, so the maps are
		// not changed while being walked.
		synchronized (debugSessions)
		{
			for (String key : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(key);
				if (debugSession == null)
					continue;
				for (String key2 : debugSession.requests.keySet())
				{
					DebugRequest request = debugSession.requests.get(key2);
					sb.append(JSON.insert("", 122 + 82)+key+""+key2+""+request.fragmentType+"\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}

	/**
	 * Entry point for each message on the connection. Type 3 messages carry no request of their
	 * own and are used to retry a parked request or to enforce idle and stall limits; any other
	 * type is a request handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes)
    {
		long curTime = System.currentTimeMillis();

		// Only one pending request is held per connection in RtmpSessionInfo; a tick either
		// retries it or, when there is none, checks connection liveness.
		if (rtmpReq.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(58 - -36, ""));
			// Clearing before the retry lets the handler decide afresh: if content is still
			// missing it parks the request again, which isPendingRequest then detects.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTime, session, pendingRequest, rtmpRes);
				// Re-parked after the retry. The age counts from the request's creation, not from
				// the last retry, so one slow fragment cannot wait forever.
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Example: requestTimeout 12000, request created at t=1000 and still pending
					// at t=13001, pendingTime 12001 exceeds the limit, the request is cleared and
					// the response set to 404.
					long pendingTime = curTime - pendingRequest.getCreateTime();
					if (pendingTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 5 - -32)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpRes.setResponseCode(404);
					}
				}
				// Returning here skips the idle checks for this tick, so a connection waiting on
				// content is not closed as idle.
				return;
			}
			
			// Idle time comes from the session's last I/O; scheduledWriteBytes tells whether
			// output is still queued.
			long idleTime = curTime - session.getLastIoTime();
			long scheduledWriteBytes = session.getScheduledWriteBytes();
			boolean closed = false;
					
			// Nothing queued: the stall tracker is reset to -1, and the connection is closed after
			// tcpTimeToLive if it asked to close when idle, or after tcpKeepAliveTimeout
			// otherwise.
			if (scheduledWriteBytes <= 0)
			{
				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
				if (rtmpSessionInfo.isCloseOnIdle())
				{
					if (idleTime >= tcpTimeToLive)
					{
						session.close();
					}
				}
				else
				{
					if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						closed = true;
					}
				}
			}
			else
			{
				// Output is queued: a change in the queued byte count counts as progress and
				// restarts the stall clock.
				long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
				long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
				
				// -1 marks "not tracking", set whenever the queue drains, so the first tick with
				// queued bytes only records the count and time.
				if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
					rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
				}
				else
				{
					// Example: 8000 bytes queued at t=0 and still exactly 8000 at t=5001 gives
					// stalledTime 5001 > 5000, so the connection is closed.
					long stalledTime = curTime - lastBytesToWriteTimecode;
					if (stalledTime > tcpKeepAliveTimeout)
					{
						session.close();
						closed = true;
					}
				}
			}
			
			// Only a connection that was not closed in the keep-alive or stall branches refreshes
			// its HTTP sessions with curTime.
			if (!closed)
			{
				// prevents the inactivity monitor to close the sessions
				Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
				for (IHTTPStreamerSession httpSession : httpSessions)
					httpSession.touch(curTime);
			}
		}
		else
			serviceMsg(curTime, session, rtmpReq, rtmpRes);
		
    }

    /**
     * Routes one request; any exception from a handler is caught and logged here, leaving whatever
     * response the handler had set so far.
     */
    public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes)
    {
    	try
    	{
	    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 770 / 189));
	    	
			// Chunked publish bodies go to onPublishChunked with the raw RTMP request and
			// response, before any HTTP wrapping or checkValidRequest.
			if (rtmpReq.isChunkedMsg())
			{
				// publish chunk
				onPublishChunked(curTime, session, rtmpReq.getVHost(), rtmpReq, rtmpRes);
			}
			else
			{
		    	String urlPath = rtmpReq.getPath();
		    	if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).debug(JSON.insert("", 36 - 22)+urlPath);
		        int r = urlPath.indexOf("");
		        if (r >= 0)
		        	urlPath = urlPath.substring(0, r);
		    	
		    	// Handlers work on these HTTP views; the RTMP request inside is what gets parked
		    	// as pending when content is not ready.
		    	HTTPStreamerRequest httpReq = new HTTPStreamerRequest(rtmpReq);
		    	HTTPStreamerResponse httpRes = new HTTPStreamerResponse(rtmpRes);
		
		        // A request rejected by checkValidRequest gets no further handling here.
		        if (!checkValidRequest(httpReq, httpRes))
		        	return;
		    	
				IVHost vhost = rtmpReq.getVHost();
	            
	            // A request header is compared case-insensitively with a fixed value, and the
	            // result is stored as closeOnIdle, which service uses to choose tcpTimeToLive or
	            // tcpKeepAliveTimeout.
	            String connection = httpReq.getHeader(Base64.replace(58 - 15, ""));
	            boolean closeOnIdle = (connection != null && connection.equalsIgnoreCase(JSON.insert("", 17 * 51))); 
	            rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
	            
	            // Suffix tests run in this order and the first match wins; the publish case also
	            // matches a substring anywhere in the path. A path matching none gets no handler
	            // call and its response is left as is.
	            if (urlPath.endsWith(Base64.replace(-54 - -60, "")))
	            {
	            	onManifest(curTime, session, vhost, httpReq, httpRes);
	            }
	            else if (   urlPath.endsWith(Base64.replace(3 - 56, ""))
	            		 || urlPath.endsWith(Base64.replace(91 + 108, "")))
	            {
	            	onISMVData(curTime, session, vhost, httpReq, httpRes);
	            }
	            else if (urlPath.endsWith(JSON.insert("", 37 * 5)))
	            {
	            	onISMDData(curTime, session, vhost, httpReq, httpRes);
	            } 
	            else if (urlPath.endsWith(Base64.replace(125 - 5, ""))) 
	            {
	            	onClientAccessPolicy(curTime, session, vhost, httpReq, httpRes);
	            }
	            else if (urlPath.endsWith(JSON.insert("", 846 / 140)) || urlPath.indexOf(JSON.insert("", 35 * 57)) >= 0) 
	            {
	            	onPublish(curTime, session, vhost, httpReq, httpRes);
	            }
			}
    	}
    	catch (Exception e) 
    	{
			// Logs the failure; the response keeps whatever code and headers the handler had set
			// before throwing.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 5 * 33), e);
		}
    	
    }
    
	/**
	 * Expands variables in the path with the vhost name and home path the first time a vhost is
	 * present; later calls reuse the expanded path. With no vhost the raw path is returned and
	 * expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.insert("", 16 + 18), super.vhost.getName());
			env.put(Base64.replace(45 * 39, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, env);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file from a cache refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms; without cached text it answers 404.
	 */
	public void onClientAccessPolicy(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		try
		{			
			// A reread happens when nothing is cached yet or the cache is more than 5000 ms old.
			if (clientAccessPolicyStr == null || (curTime - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{		
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// A missing file leaves both the old cached text and its timestamp unchanged, so
				// the next request checks the file again.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader reader = null;
					try
					{
				    	StringBuffer sb = new StringBuffer();
				    	reader = new BufferedReader(new FileReader(clientAccessPolicyFile));
				    	String line = null;
						while ((line = reader.readLine()) != null) {
							// Lines are joined with "\n", so CRLF line ends become LF and the text
							// always ends with a newline.
							sb.append(line + "\n");
						}
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e) {}
					finally
					{
						if (reader != null)
						{
							try {reader.close();} catch (Exception e) {}
						}
					}
					
					// Updated even when the read threw midway; the earlier text then stays cached
					// until the next refresh.
					lastClientAccessPolicyRead = curTime;
				}
				
			}
		
			// Null means never read successfully, and an empty file means no policy to give; both
			// end in 404.
			boolean clientAccessPolicyOn = true;
			if (clientAccessPolicyStr == null)
				clientAccessPolicyOn =  false;
			else if (clientAccessPolicyStr.length() == 0)
				clientAccessPolicyOn = false;

			try 
			{
				if (clientAccessPolicyOn)
				{
					res.setHeader(JSON.insert("", 33 - 3), "");
					res.setHeader(Base64.replace(43 * 29, ""), "");
					res.setHeader(JSON.insert("", 7 * 47), "");
					// Goes through setResponseBody with the request's byte range, so range
					// requests get part of the cached text. getBytes uses the platform default
					// charset.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
				}
				else
					res.setResponseCode(404);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 530 / 149), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(52 + 66, ""),e);
		}
	}
    
    /**
     * Returns the given session, or a new HTTPStreamerSessionSmoothStreamer filled from the
     * request when it is null. This method does not store the new session; callers use it only as
     * context for resolveStreamName.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpReq)
    {
    	if (httpStreamerSession == null)
    	{
    		// The extra object lets stream-name resolution see request details even before a real
    		// session exists.
    		httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
    		if (httpReq != null)
    			httpStreamerSession.extractHTTPRequestInfo(httpReq);
    	}
    	return httpStreamerSession;
    }
    
    /**
     * Answers a manifest request. It resolves the application and session, checks that the live
     * packetizers or DVR stores the manifest needs are ready, runs the validation chain, then
     * builds the manifest text for VOD, DVR or live, single stream or multi-bitrate playlist.
     * Content that is not yet ready parks the request for service to retry.
     */
    public void onManifest(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
		// Exit rules after the try: isHandled means the response is final; otherwise keepOpen
		// parks the request for a retry, and anything else becomes 404.
		boolean isHandled = false;
		boolean keepOpen = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(47 + 1, ""));
		IHTTPStreamerApplicationContext appCtx = null;

		// Every "break handleRequest" jumps past the try to the exit rules below, so each early
		// failure ends as either a parked request or a 404.
		handleRequest:
    	try
    	{
    		// Without this header the method does nothing inside the try and the request ends with
    		// 404.
    		String httpOrigin = req.getHeader(JSON.insert("", -11 - -40));
    		if(httpOrigin!=null)
    		{
	    		String httpOriginUrl = HTTPStreamerUtils.urlDecode(httpOrigin);
	    		if (doDebug)
	    			System.out.println(Base64.replace(25 * 33, "")+httpOriginUrl);
	    		
	    		// The decoded header URL supplies application, instance, stream name and query,
	    		// parsed by SmoothStreamingURL.
	    		SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpOriginUrl, true);
	    		
	    		String appName = smoothStreamingURL.getAppName();
	    		String appInstance = smoothStreamingURL.getAppInstanceName();
	    		String streamName = smoothStreamingURL.getStreamName();
	    		
	    		String queryStr = smoothStreamingURL.getQueryStr();
	    		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
	    		
				// A missing application context is logged, then the request ends with 404 because
				// neither flag is set.
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(102 + 102, "")+httpOriginUrl+JSON.insert("", 51 * 23)+appName+""+appInstance);
					break handleRequest;
				}
				
				// ctx stays null when the context is of another type; the live branch then falls
				// back to DEFAULT_MINPLAUYLISTSTARTDURATION.
				HTTPStreamerApplicationContextSmoothStreamer ctx = null;
	        	if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
	        		ctx = (HTTPStreamerApplicationContextSmoothStreamer)appCtx;
				
				IApplicationInstance appInstance2 = appCtx.getAppInstance();
				// Binds the application instance to this thread before any further stream or
				// session work.
				setThreadContext(appInstance2);
	
				String streamDomainStr = getStreamDomainStr(appInstance2, streamName);
				boolean isLive = isLive(appInstance2);
				boolean isRepeater = isRepeater(appInstance2);
				boolean isDvr = isDvr(appInstance2, queryMap);
								
				boolean isPlaylistStream = false;
				
				// Filled by determineDvrStreamVersion during the readiness checks and stored in
				// the session's DvrSessionInfo, so fragment requests can find the same store
				// versions.
				HashMap dvrStreamVersions = new HashMap();
				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
				// DVR store id chosen from the DVR and repeater flags, used for every stream
				// manager lookup below.
				String dvrStreamId = determineDvrId(isDvr, isRepeater);
				// Manifest requests pass no session id to getOrCreateSession; the fragment
				// handlers pass the id parsed from their URL.
				String sessionId = null;
				
				boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();

				// In HTTP origin mode a check against values in MediaStreamBase.sinfo runs at most
				// once per 5000 ms; the timestamp is on the base class and shared with the
				// fragment handlers. Any failure there throws LicensingException.
				if(isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (curTime - super.lastHTTPOriginLicenseCheck) > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = curTime;
		    		try 
		    		{
		    			String receivedDomain = (String)MediaStreamBase.sinfo.get("");
		    			String decrypted = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),receivedDomain);
		    			if(	decrypted.indexOf(JSON.insert("", 931 / 163) +
		    					RTMPRequestAdapter.fN(ModuleConnect.getN(0x00ac))) < 0 &&
		    					decrypted.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.replace(3 - 58, "")) + ""+
		    							RTMPRequestAdapter.fN(ModuleConnect.getN(0x00ac))) < 0)
		    			{
		    				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x000000)));
		    			}
		    		} 
		    		catch (Exception e1) 
		    		{
		    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x000000)));
					}
				}
				
				// didCreate tells whether the session is new, which decides below whether its
				// stream name, extension and DVR info are set.
				HTTPSessionGetResponse httpSessionGetResult = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, curTime);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResult.httpStreamerSession;
				boolean newSession = httpSessionGetResult.didCreate;
				
  				// Resolution uses a fresh throwaway session rather than the real one; a null
  				// resolvedName ends the request with 404.
  				HTTPStreamerStreamNameParts httpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance2, isRepeater, streamName);
  				
				if (httpStreamNameParts.resolvedName != null)
				{
					ILiveStreamPacketizer lsf = null;
					SmoothStreamingLivePlaylist livePlaylist = null;
					
					// DVR readiness: every store the manifest needs must exist and be loaded, and
					// the DVR playlist must be ready, before a manifest is built.
					if (isDvr)
					{
						int contentType = appInstance2.getMediaReaderContentType(httpStreamNameParts.streamExt);
						// Content type 2 marks a playlist stream listing several bitrate entries;
						// other types are handled as one stream.
						isPlaylistStream = contentType == 2;
						if (isPlaylistStream)
						{
							// A missing playlist file ends the request with 404.
							boolean smilFileExists = doesFileExist(ctx, streamName, httpStreamNameParts.streamExt, httpStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req));
							if (!smilFileExists)
								break handleRequest;
							
							// A playlist that cannot be parsed is logged and ends with 404.
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 59 - 53)+httpOriginUrl);
								break handleRequest;
							}
							
							// Every entry is checked, not just the first: a missing manager or
							// store sets requestPending and continues, so repeater pulls start for
							// all entries in one pass.
							boolean requestPending = false;
							List<String> bitrates = livePlaylist.getBitrates();
							List bitrateValues = bitratesToLongs(bitrates);
							List dvrStreamStores = new ArrayList();
							for (String entryKey : bitrates)
							{
								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(entryKey);
								
		  	  					// An entry whose name does not resolve stops the loop without
		  	  					// setting requestPending, so the entries after it are not checked.
		  	  					HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
		  	  					if (httpStreamNameParts2.resolvedName == null)
		  	  						break;
		  	  					
								if (isRepeater)
		  			   				startDvrRepeat(appCtx, httpStreamNameParts2.repeaterName);
							
		  			   			String streamName2 = httpStreamNameParts2.resolvedName;

								// The final true argument is passed to every stream manager lookup
								// in this class.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName2, true); 
					        	if (dvrStreamManager == null)
					        	{
					        		// For a repeater, a missing store is expected while the pull
					        		// starts, so the request is parked. For a local stream the
					        		// warning is logged and, with keepOpen false, the request ends
					        		// in 404.
					        		if (isRepeater)
					        			keepOpen = true;
					        		else
					        			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(205 / 56, ""), JSON.insert("", 63 + 74), httpOriginUrl, streamName2));
					        		requestPending = true;
					        		continue;
					        	}
		            
					        	// Records the chosen version in dvrStreamVersions so the session's
					        	// DvrSessionInfo refers to the same stores later.
					        	String streamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName2);
					        	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
					        	if (dvrStreamStore == null || !(dvrStreamStore.isLoaded()))
					        	{
					        		if (isRepeater)
					        			keepOpen = true;
					        		else
					        			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 270 / 67), Base64.replace(45 * 25, ""), httpOriginUrl, streamName2, streamVersion));
					        		requestPending = true;
					        		continue;
					        	}
					        	dvrStreamStores.add(dvrStreamStore);
							}
							
		  					// Any missing store ends the request here: parked for repeaters, 404
		  					// otherwise.
		  					if (requestPending)
		  						break handleRequest;
		  					
							// One playlist request built from the query covers all stores; if it
							// is not ready yet the request is parked for repeaters and local
							// streams alike.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStores, queryMap);
	        				
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
							{
								keepOpen = true;
								requestPending = true;
							}

		  					if (requestPending)
		  						break handleRequest;
		  					
	        				// The alignment is built from the bitrate values and stores in
	        				// playlist order; its id goes into DvrSessionInfo so fragment requests
	        				// can map times to aligned indexes.
	        				if (dvrPlaylistAlignment  == null)
	        					dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appCtx, bitrateValues, dvrStreamStores);
						}
						else
						{
				  	  		// Single DVR stream: same rules as the playlist loop, but the first
				  	  		// missing piece ends the request at once, parked for repeaters and 404
				  	  		// otherwise.
				  	  		if (httpStreamNameParts.resolvedName == null)
				  	  			break handleRequest;
				  	  		
  							if (isRepeater)
				   				startDvrRepeat(appCtx, httpStreamNameParts.repeaterName);
  							
				        	String streamName2 = httpStreamNameParts.resolvedName;

				        	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName2, true); 
				        	if (dvrStreamManager == null)
				        	{
				        		if (isRepeater)
				        		{
				        			keepOpen = true;
				        			break handleRequest;
				        		}
				        		
				        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(917 / 254, ""), JSON.insert("", 21 * 35), httpOriginUrl, streamName2));
				        		break handleRequest;
				        	}
		            
				        	String streamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName2);
				        	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				        	if (dvrStreamStore == null || !(dvrStreamStore.isLoaded()))
				        	{
				        		if (isRepeater)
				        		{
				        			keepOpen = true;
				        			break handleRequest;
				        		}
				        		
				        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 8 + 115), JSON.insert("", 27 * 45), httpOriginUrl, streamVersion));
				        		break handleRequest;
				        	}
				        	
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, queryMap);
	        				
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								keepOpen = true;
	        					break handleRequest;
							}
						}
					}
					else if (isLive)
					{
						// Live readiness: each needed packetizer must exist and must already hold
						// at least minPlaylistDuration of content, checked by
						// testPlaylistDuration.
						MediaStreamMap mediaStreamMap = appInstance2.getStreams();
						int contentType = appInstance2.getMediaReaderContentType(httpStreamNameParts.streamExt);
						isPlaylistStream = contentType == 2;
						// Taken from the Smooth Streaming context when there is one, else the
						// class default.
						int minPlaylistDuration = ctx != null ? ctx.getMinPlaylistStartDuration() : HTTPStreamerApplicationContextSmoothStreamer.DEFAULT_MINPLAUYLISTSTARTDURATION;
						
						if (isPlaylistStream)
						{
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(-27 - -36, "")+httpOriginUrl);
								break handleRequest;
							}
							
							boolean requestPending = false;
							
							// Same pass-all-entries rule as the DVR loop: repeaters start for
							// every entry and missing packetizers only mark the request pending.
							for (String entryKey : livePlaylist.getBitrates())
							{
								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(entryKey);
								
		  	  					HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
		  	  					if (httpStreamNameParts2.resolvedName == null)
		  	  						break;
		  	  					
								if (isRepeater)
		  			   				startLiveStreamRepeat(appCtx, httpStreamNameParts2.repeaterName);
							
			        			// The final false argument is passed to every packetizer lookup in
			        			// this class.
			        			ILiveStreamPacketizer lsf2 = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
			        			if (lsf2 == null)
			        			{
			        				if (isRepeater)
				        				keepOpen = true;
				        			else
				        				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(119 + 37, "")+httpStreamNameParts2.resolvedName+Base64.replace(-7 - -22, "")+super.liveStreamPacketizer);

			        				requestPending = true;
			        				continue;
			        			}
			        			
			        			// Too little buffered content parks the request even for local
			        			// streams, so the client waits rather than getting an empty
			        			// manifest.
			        			if (!((LiveStreamPacketizerSmoothStreaming)lsf2).testPlaylistDuration(minPlaylistDuration))
			        			{
			        				keepOpen = true;
				        			requestPending = true;
			        			}
							}
							
		  					if (requestPending)
		  						break handleRequest;
						}
						else
						{
			  	  			// Single live stream: a missing packetizer parks the request for
			  	  			// repeaters and ends in 404 otherwise; too short a buffer always parks
			  	  			// it.
			  	  			if (httpStreamNameParts.resolvedName == null)
			  	  				break handleRequest;
			  	  		
							if (isRepeater)
			   					startLiveStreamRepeat(appCtx, httpStreamNameParts.repeaterName);
		        			
		        			lsf = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
		        			if (lsf == null)
		        			{
			        			if (isRepeater)
			        			{
			        				keepOpen = true;
			        				break handleRequest;
			        			}
			        			
		        				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 23 - -30)+httpOriginUrl+Base64.replace(208 / 62, "")+super.liveStreamPacketizer);
		        				break handleRequest;
		        			}
		        			
		        			if (!((LiveStreamPacketizerSmoothStreaming)lsf).testPlaylistDuration(minPlaylistDuration))
		        			{
		        				keepOpen = true;
			        			break handleRequest;
		        			}
						}
					}
					
					/////////////////////////////////////////////////////////
					
					if (newSession)
					{
						// Only a new session takes the stream name and extension; an existing
						// session keeps the values it was created with.
						httpStreamerSession.setStreamExt(httpStreamNameParts.streamExt);
						httpStreamerSession.setStreamName(httpStreamNameParts.resolvedName);
					}

					
					// DVR info is attached when the session is new or lacks it, carrying store
					// versions, playlist request and alignment id collected above.
					if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
					{
						String dvrStreamAlignmentId = null;
						if (dvrPlaylistAlignment != null)
							dvrStreamAlignmentId = dvrPlaylistAlignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance2, dvrStreamId, dvrStreamVersions, dvrPlaylistRequest, dvrStreamAlignmentId));
					}
					
					// Without a session no manifest is built, and the request ends with 404.
					if (httpStreamerSession == null)
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 21 - -64)+httpOriginUrl+Base64.replace(9 + 99, "")+appName+""+appInstance);
					else
					{
						boolean isValidated = false;
						boolean isActive = false;
						if (httpStreamerSession != null)
						{
							// markSessionValid returns two flags: isValidated (the session may
							// play this stream) and isActive. Registering the session with
							// rtmpSessionInfo lets service touch it on idle ticks.
							HTTPStreamerSessionValid httpValid = markSessionValid(appInstance2, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, queryStr, Base64.replace(441 / 106, ""), httpStreamerSession, req.getRemoteAddr(), curTime, isDvr, isLive);
							isValidated = httpValid.isValidated;
							isActive = httpValid.isActive;
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
						
						// Validation chain, in order: not validated, not active, rejected on
						// create, redirected, stream-domain protection. The first failing step
						// sets a 403 or a redirect and marks the request handled.
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -60 - 19)+httpOriginUrl+JSON.insert("", -16 - 54));
	
							res.setResponseCode(403);
							setHTTPResponseHeader4xx(res, appCtx);
							isHandled = true;
						}
						else if (!isActive)
						{
							res.setResponseCode(403);
							setHTTPResponseHeader4xx(res, appCtx);
							isHandled = true;							
						}
						else
						{						
							// getAndClearNotifyCreate reports true at most once per session, so
							// create listeners are notified once even across many requests.
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance2);
							
							// isAcceptSession is checked after notifySessionCreate, so a listener
							// may refuse the session.
							if (!httpStreamerSession.isAcceptSession())
							{
								res.setResponseCode(403);
								setHTTPResponseHeader4xx(res, appCtx);
								isHandled = true;							
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(-23 - -41, "")+httpOriginUrl+JSON.insert("", 51 * 27)+httpStreamerSession.getSessionId()+JSON.insert("", 12 + 114)+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(res);
								isHandled = true;							
							}						
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
							{  
								res.setResponseCode(403);
								setHTTPResponseHeader4xx(res, appCtx);
								isHandled = true;							
							}
							else
							{
								// Touched before the manifest is built and again after sending,
								// keeping a slow manifest build from counting as inactivity.
								httpStreamerSession.touch(curTime);
								
								// The fragment handlers read this playlist back through
								// getLivePlaylist; without it their playlist branch ends in 404.
								if (isPlaylistStream)
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist);
								
								if (isActive)
								{
									// Session values are the defaults; configured query parameters
									// override them. A value that fails Long.parseLong is ignored
									// and the previous value kept. Example: start value "30000"
									// gives playStart 30000, while "abc" leaves the session's
									// value.
									long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
									
									String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
									// The ngrp value is read with get, so it stays in queryMap and
									// in the filtered query string, unlike start, duration and
									// seek.
									String ngrpStr = queryMap.get(ngrpQueryParameter);
									if (ngrpStr != null)
										ngrp = ngrpStr;
									
									// remove takes the play parameters out of queryMap, so they do
									// not reach queryStr1 and are not copied into every fragment
									// URL.
									String playStartStr = queryMap.remove(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch (Exception e) {}
									}
									
									String playDurationStr = queryMap.remove(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch (Exception e) {}
									}

									String playSeekStr = queryMap.remove(playSeekQueryParameter);
									if (playSeekStr != null)
									{
										try
										{
											playSeek = Long.parseLong(playSeekStr);
										}
										catch (Exception e) {}
									}
									
									// The remaining parameters pass through the context's filter
									// before being reassembled; the session's user query string is
									// then appended.
									String queryStr1 = HTTPUtils.assembleQueryStr(appCtx.filterQueryStr(queryMap));
									
									String sessionQueryStr = httpStreamerSession.getUserQueryStr();
									if (sessionQueryStr != null)
									{
										if (queryStr1.length() > 0)
											queryStr1 += "";
										queryStr1 += sessionQueryStr;
									}
									
									boolean isValidResponse = true;
									String isml = "";
									
									// VOD: the manifest text comes from the session's index, built
									// from the file and the play start, duration, seek and ngrp
									// values.
									if (!isLive && !isDvr)
									{
										// VOD 
										boolean smilFileExists = doesFileExist(appCtx, streamName, httpStreamNameParts.streamExt, httpStreamNameParts.resolvedName, httpStreamerSession);
										if (!smilFileExists)
											break handleRequest;

										// getIndex takes the play window, so a start or duration
										// in the query changes the manifest it returns.
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appCtx, httpStreamNameParts.streamExt, httpStreamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
										if (index == null)
											break handleRequest;
										
										// Adds the stream names in the index to the session's
										// allowed stream domains, which the domain-protection
										// check consults on later requests.
										httpStreamerSession.addStreamDomainStrs(index.getStreamNames());
										
										isml = index.getPlaylistStr();
									}
									else if (isDvr)
									{
										// Single DVR stream: the manifest is the absolute playlist
										// from the DVR adapter; null or empty bytes end the
										// request with 404.
										if (!isPlaylistStream)
										{
											String streamName2 = httpStreamNameParts.resolvedName;

						        			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName2, true);
						        			if (dvrStreamManager == null)
						        				break handleRequest;
						            
						        			// getOrDetermineDvrStreamVersion goes through the
						        			// session, so manifest and fragments use the same
						        			// store version.
						        			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
						        			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						        			if (dvrStreamStore == null)
						        				break handleRequest;
										
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, queryMap);
											
											// The bytes become a String with the platform default
											// charset.
											byte[] isdr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appCtx, dvrStreamStore, dvrPlaylistRequest);
											if (ArrayUtils.isEmpty(isdr))
												break handleRequest;
											isml = new String(isdr);
										}
										else if (livePlaylist != null)
										{
											// A playlist request kept in the session's
											// DvrSessionInfo replaces any built earlier, so
											// repeated manifest requests keep the same window.
											DvrSessionInfo dvrInfo = httpStreamerSession.getDvrSessionInfo();
											if (dvrInfo != null)
												dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
											
											long mediaTimeStart = 0;
											
											// Maps each playlist entry key to the bitrate label it
											// will carry in the manifest; isUniqueMapping turns
											// false as soon as two entries would share a label.
											Map<String, String> tempBitrateEntries = new HashMap<String, String>();
											boolean isUniqueMapping = true;
											
											// When true, labels come from bitrates declared in the
											// playlist file; otherwise they are measured from the
											// stored media.
											boolean mapBitrateToSmil = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).isSmoothStreamingUseSMILBitrates();
											
											for (String entryKey : livePlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(entryKey);
												
		  	  									HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
		  	  									if (httpStreamNameParts2.resolvedName == null)
		  	  										break;

		  	  									String streamName2 = httpStreamNameParts2.resolvedName;
		  				        					
		  						        		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName2, true);
		  						        		if (dvrStreamManager == null)
		  						        			continue;
		  						            
		  						        		String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
		  						        		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
		  				        				if (dvrStreamStore == null || !(dvrStreamStore.isLoaded()))
		  				        					continue;

		  	  									String key = entryKey;
		  	  									// A declared video bitrate above zero replaces the
		  	  									// entry key as the label. Example: entry "1000000"
		  	  									// with a declared 950000 is labelled "950000".
		  	  									if (livePlaylistEntry.getEntryBitrateVideo() > 0)
	  				        						key = livePlaylistEntry.getEntryBitrateVideo()+"";

												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, queryMap);
												
												// mediaTimeStart is the playlist start converted
												// into the current store's time scale; it is the
												// time at which calcBitrate measures.
												if (dvrPlaylistRequest != null)
												{
													DvrPlaylistRequest dvrStreamRequestTimeScale = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
													if (dvrStreamRequestTimeScale != null)
														mediaTimeStart = dvrStreamRequestTimeScale.getPlaylistStart();
												}
		  	  									
		  	  									// Measured labels use calcBitrate with fragment type
		  	  									// 9, the video type per onISMVData.
		  	  									String uniqueKey = null;
		  	  									if (mapBitrateToSmil)
		  	  										uniqueKey = key;
		  	  									else
		  	  										uniqueKey = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, mediaTimeStart)+"";
		  	  									
		  	  									// Example: labels "800000" and "800000" for two
		  	  									// entries collide, so isUniqueMapping becomes false
		  	  									// and the second entry is left out of the map.
		  	  									if (!tempBitrateEntries.containsValue(uniqueKey))
		  	  										tempBitrateEntries.put(entryKey, uniqueKey);
		  	  									else
		  	  										isUniqueMapping = false;
											}
											
											// On a collision no remap is done and the playlist
											// keeps its original keys.
											if (isUniqueMapping)
											{
												// prevents multiple bitrate representations from being written for the same bitrate
												livePlaylist.remapBitrates(tempBitrateEntries);
											}
											
											// !mapBitrateToSmil tells the adapter to use measured
											// bitrates; the alignment built during the readiness
											// check goes in too.
											isml = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appCtx, queryMap, appInstance2, dvrInfo, httpStreamNameParts.resolvedName, !mapBitrateToSmil, livePlaylist, dvrPlaylistRequest, dvrPlaylistAlignment);
											
											if (httpStreamerSession != null)
											{
												// The playlist's streams join the allowed stream
												// domains; for repeaters they are locked with the
												// DVR packetizer and repeater.
												List<String> streamNames = livePlaylist.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												if (isRepeater)
													httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appCtx.getStreamTypeStr());													
											}
										}
									}
									else if (isLive)
									{						
										if (isPlaylistStream)
										{
											if (livePlaylist != null)
											{
												// Live multi-bitrate manifest: one stream, chosen as
												// the audio source, supplies the shared parts
												// (header, stream indexes, samples, audio level,
												// data, protection), and every stream adds its own
												// video quality level.
												String xmlSmoothStreamingMedia = "";
												
												String xmlStreamIndexVideo = "";
												String xmlQualityLevelVideo = "";
												String xmlSamplesVideo = "";
												boolean isXMLVideo = false;
												
												String xmlStreamIndexAudio = "";
												String xmlQualityLevelAudio = "";
												String xmlSamplesAudio = "";
												boolean isXMLAudio = false;
												
												String xmlStreamIndexData = "";
												boolean isXMLData = false;

												String xmlProtection = "";
												boolean isXMLProtection = false;

												// Both passes below skip entries without a
												// packetizer, so those entries do not appear in the
												// manifest.
												MediaStreamMap mediaStreamMap = appInstance2.getStreams();
												
												Map<String, String> tempBitrateEntries = new HashMap<String, String>();
												boolean isUniqueMapping = true;
												
												boolean mapBitrateToSmil = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).isSmoothStreamingUseSMILBitrates();
												
												// The audio source is the entry whose resolved name
												// equals the playlist's audio stream name, or else
												// the first entry that has a packetizer.
												String audioStreamNameMatch = null;
												String playlistAudioStreamName = livePlaylist.getAudioStreamName();
												String firstStreamName = null;
												
												// First pass: choose the audio source and build the
												// label map. Measured labels come from the
												// packetizer's current video bitrate.
												for (String entryKey : livePlaylist.getBitrates())
												{
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(entryKey);
													
				  	  								HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
				  	  								if (httpStreamNameParts2.resolvedName == null)
				  	  									break;
				  	  								
				  	  								ILiveStreamPacketizer lsf2 = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
				  	  								if (lsf2 == null)
				  	  									continue;
				  	  								
				  	  								LiveStreamPacketizerSmoothStreaming lsfs2 = (LiveStreamPacketizerSmoothStreaming)lsf2;
				  	  								
				  	  								if (firstStreamName == null)
				  	  									firstStreamName = httpStreamNameParts2.resolvedName;
				  	  								
				  	  								// Comparing resolved names means the playlist's
				  	  								// audio stream name must match the resolved form to
				  	  								// be chosen.
				  	  								if (httpStreamNameParts2.resolvedName.equals(playlistAudioStreamName))
				  	  									audioStreamNameMatch = httpStreamNameParts2.resolvedName;
				  	  								
				  	  								String key = entryKey;
				  	  								if (livePlaylistEntry.getEntryBitrateVideo() > 0)
			  				        					key = livePlaylistEntry.getEntryBitrateVideo()+"";

			  				        				String uniqueKey = null;
			  				        				if (mapBitrateToSmil)
			  				        					uniqueKey = key;
		  				        					else	
		  				        						uniqueKey = lsfs2.getVideoBitrate()+"";

			  				        				if (!tempBitrateEntries.containsValue(uniqueKey))
			  				        					tempBitrateEntries.put(entryKey, uniqueKey);
			  				        				else
			  				        					isUniqueMapping = false;
												}

												// prevents multiple bitrate representations from being written for the same bitrate
												if (isUniqueMapping)
													livePlaylist.remapBitrates(tempBitrateEntries);
												
												// With no match, the first stream that has a
												// packetizer supplies audio; when none has one, both
												// stay null and only the fixed pieces are written.
												if (audioStreamNameMatch == null)
													audioStreamNameMatch = firstStreamName;
												
												// Second pass runs over the bitrates after any
												// remap, so quality levels carry the new labels.
												int streamNum = 0;
												for (String entryKey : livePlaylist.getBitrates())
												{
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(entryKey);
													
				  	  								HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
				  	  								if (httpStreamNameParts2.resolvedName == null)
				  	  									break;
				  	  								
				  	  								ILiveStreamPacketizer lsf2 = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
				  	  								if (lsf2 == null)
				  	  									continue;
				  	  								
				  	  								LiveStreamPacketizerSmoothStreaming lsfs2 = (LiveStreamPacketizerSmoothStreaming)lsf2;
				  	  								// Two placeholders in each stream's video
				  	  								// quality-level XML are filled: one with the entry
				  	  								// key, one with a running index from streamNum.
				  	  								// Example: three streams with packetizers get
				  	  								// indexes 0, 1 and 2, leaving streamNum at 3.
				  	  								String xmlQualityLevelVideo2 = lsfs2.getXMLQualityLevelVideo().replace(Base64.replace(19 * 39, ""), entryKey).replace(JSON.insert("", 120 + 3), JSON.insert("", 41 * 33)+(streamNum++)+"");
				  	  								
				  	  								// Only the audio source sets the section flags and
				  	  								// shared XML pieces; the other streams only add
				  	  								// their video quality level.
				  	  								if (httpStreamNameParts2.resolvedName.equals(audioStreamNameMatch))
				  	  								{
				  	  									isXMLVideo = lsfs2.isXMLIsVideo();
														isXMLAudio = lsfs2.isXMLIsAudio();
														isXMLData = lsfs2.isXMLIsData();
														isXMLProtection = lsfs2.isXMLIsProtection();

				  	  									String xmlQualityLevelAudio2 = lsfs2.getXMLQualityLevelAudio();
				  	  									int audioBitrate = lsfs2.getAudioBitrate();
				  	  									String audioBitrateStr = audioBitrate + "";
				  	  								
				  	  									String entryBitrateAudioStr = null;
				  	  									// A playlist audio bitrate above zero wins over the
				  	  									// audio bitrate string; either replaces the measured
				  	  									// value only when mapBitrateToSmil is on.
				  	  									if (livePlaylist.getEntryBitrateAudio() > 0)
				  	  										entryBitrateAudioStr = livePlaylist.getEntryBitrateAudio()+"";
				  	  									else if (livePlaylist.getAudioBitrate() != null)
				  	  										entryBitrateAudioStr = livePlaylist.getAudioBitrate();
				  	  									if (mapBitrateToSmil && entryBitrateAudioStr != null)
				  	  										audioBitrateStr = entryBitrateAudioStr;
				  	  									
				  	  									xmlQualityLevelAudio2 = xmlQualityLevelAudio2.replace(Base64.replace(-55 - -26, ""), audioBitrateStr);
		
				  	  									// The shared pieces are taken whole from the audio
				  	  									// source's packetizer, so its headers and samples
				  	  									// stand for the whole set.
				  	  									xmlSmoothStreamingMedia = lsfs2.getXMLSmoothStreamingMedia();
				  	  									xmlStreamIndexVideo = lsfs2.getXMLStreamIndexVideo();
				  	  									xmlQualityLevelVideo += xmlQualityLevelVideo2;
				  	  									xmlSamplesVideo = lsfs2.getXMLSamplesVideo();

				  	  									xmlStreamIndexAudio = lsfs2.getXMLStreamIndexAudio();
				  	  									xmlQualityLevelAudio = xmlQualityLevelAudio2;
				  	  									xmlSamplesAudio = lsfs2.getXMLSamplesAudio();

				  	  									xmlStreamIndexData = lsfs2.getXMLData();
				  	  									xmlProtection = lsfs2.getXMLProtection();
				  	  								}
				  	  								else
				  	  								{
				  	  									xmlQualityLevelVideo += xmlQualityLevelVideo2;
				  	  								}
												}
												
												// Written in order: fixed prefix, media header,
												// audio section, video section, data and protection
												// pieces, fixed closing. Each optional part is
												// written only when the audio source's flag says it
												// has it.
												StringBuffer manifest = new StringBuffer();
												manifest.append(Base64.replace(-1 + 114, ""));
												
												manifest.append(xmlSmoothStreamingMedia);

												// Each stream section closes with a fixed closing
												// piece after its samples.
												if (isXMLAudio)
												{
													manifest.append(xmlStreamIndexAudio);
													manifest.append(xmlQualityLevelAudio);
													manifest.append(xmlSamplesAudio);
													manifest.append(Base64.replace(42 - -35, ""));
												}
												
												if (isXMLVideo)
												{
													// streamNum now holds the number of video quality
													// levels written, which the video stream index
													// declares.
													manifest.append(xmlStreamIndexVideo.replace(Base64.replace(31 * 33, ""), streamNum+""));
													manifest.append(xmlQualityLevelVideo);
													manifest.append(xmlSamplesVideo);
													manifest.append(JSON.insert("", 893 / 145));
												}
												
												if (isXMLData)
													manifest.append(xmlStreamIndexData);
												
												if (isXMLProtection)
													manifest.append(xmlProtection);
												
												manifest.append(JSON.insert("", 37 * 21));
		
							        			isml = manifest.toString();												
											}
											
											if (httpStreamerSession != null)
											{
												// The playlist's streams join the allowed stream
												// domains; for repeaters they are locked with the
												// live packetizer and repeater.
												List<String> streamNames = livePlaylist.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												if (isRepeater)
													httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appCtx.getStreamTypeStr());
											}
										}
										else
										{
						        			if (lsf == null)
						        				break handleRequest;
											
											// Single live stream: the packetizer's prebuilt
											// manifest XML with its current video and audio
											// bitrates filled into two placeholders.
											String xml = ((LiveStreamPacketizerSmoothStreaming)lsf).getXMLISMC();
												
											int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)lsf).getVideoBitrate();
											int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)lsf).getAudioBitrate();
												
											xml = xml.replace(Base64.replace(47 + 59, ""), videoBitrate+"");
											xml = xml.replace(Base64.replace(-43 + 67, ""), audioBitrate+"");
												
											isml = xml;
										}
									}
									
									// Touched after building, as the build can take time for large
									// DVR or VOD indexes.
									httpStreamerSession.touch(curTime);
	
									if (isValidResponse)
									{
										String queryStr2 =  queryStr1.replace("", Base64.replace(-46 - -37, ""));
										
										// Template placeholders become the configured query
										// parameter names, so clients build fragment URLs with the
										// names this adapter reads back.
										isml = isml.replace(Base64.replace(-30 - -52, ""), playStartQueryParameter);
										isml = isml.replace(JSON.insert("", 17 * 19), playDurationQueryParameter);
										isml = isml.replace(Base64.replace(15 * 23, ""), playSeekQueryParameter);
										isml = isml.replace(Base64.replace(481 / 76, ""), ngrpQueryParameter);
										// The filtered query string is inserted into two
										// templates; with an empty query both placeholders become
										// empty.
										isml = isml.replace(Base64.replace(57 * 5, ""), queryStr2.length() > 0 ? "" + queryStr2 : "");
										isml = isml.replace(JSON.insert("", 62 - -10), queryStr2.length() > 0 ? "" + queryStr2 + Base64.replace(708 / 172, "") : "");

										// In HTTP origin mode the session placeholder is replaced
										// by an empty string; otherwise it becomes the session id,
										// which fragment URLs then carry and onISMVData parses
										// back.
										if (isHTTPOriginOn)
											isml = isml.replace(Base64.replace(-17 - -27, ""),"");
										else
											isml = isml.replace(Base64.replace(43 * 7, ""),httpStreamerSession.getSessionId());
									}
										
									if (doDebug)
										System.out.println(Base64.replace(55 * 33, "")+isml);

									// User headers from the session first, then fixed headers with
									// the context's playlist cache-control values and the current
									// HTTP date.
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(res);
									
									res.setHeader(JSON.insert("", 658 / 119), "");
									res.setHeader(JSON.insert("", 49 + 23), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlPlaylist());
									res.setHeader(JSON.insert("", 53 * 63), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlPlaylist());
									res.setHeader(JSON.insert("", 23 * 29), getHTTPDate());
											
									// setResponseBody returns the bytes it sent, honouring any
									// byte range; with the header size added, this feeds the
									// session's I/O counter.
									int respSend = setResponseBody(isml.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
									isHandled = true;
									
									httpStreamerSession.touch(curTime);
									if (respSend > 0 && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(respSend + res.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 25 + 94),e);
		}
		
		// Shared exit rule: unfinished with keepOpen parks the RTMP request for service to retry;
		// unfinished otherwise gets 404 with the context's 4xx headers, and appCtx may still be
		// null here.
		if (!isHandled)
		{
			if (keepOpen)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
				setHTTPResponseHeader4xx(res, appCtx);
			}
		}
		
    }

	/**
	 * Serves one media fragment. It parses the fragment id from the URL, runs the same session
	 * validation as onManifest, then fetches the packet from the DVR store, the VOD index or the
	 * live packetizer. A packet not yet available parks the request.
	 */
	public void onISMVData(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean isHandled = false;
		boolean keepOpen = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 31 * 27));
		IHTTPStreamerApplicationContext appCtx = null;
		
		handleRequest:
		try
		{
    		// Same URL header as onManifest; without it the request ends with 404.
    		String httpOrigin = req.getHeader(Base64.replace(621 / 143, ""));
    		if (httpOrigin != null)
    		{
	    		String httpOriginUrl = HTTPStreamerUtils.urlDecode(httpOrigin);
	    		
	    		SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpOriginUrl, true);
	    		
	    		String appName = smoothStreamingURL.getAppName();
	    		String appInstance = smoothStreamingURL.getAppInstanceName();
	    		String streamName = smoothStreamingURL.getStreamName();
	    		
	    		String queryStr = smoothStreamingURL.getQueryStr();
	    		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				// A missing application context is logged and ends with 404.
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(43 * 61, "")+httpOriginUrl+JSON.insert("", 63 * 51)+appName+""+appInstance);
					break handleRequest;
				}
	
				HTTPStreamerApplicationContextSmoothStreamer ctx = null;
	        	if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
	        		ctx = (HTTPStreamerApplicationContextSmoothStreamer)appCtx;

				IApplicationInstance appInstance2 = appCtx.getAppInstance();
				setThreadContext(appInstance2);
	
				String streamDomainStr = getStreamDomainStr(appInstance2, streamName);
	        	int phantomRequests = 0;
				boolean isLive = isLive(appInstance2);
				boolean isRepeater = isRepeater(appInstance2);
	        	boolean isDvr = isDvr(appInstance2, queryMap);
	        	String dvrStreamId = determineDvrId(isDvr, isRepeater);

				// parseURL gives session id, fragment type, bitrate, start timecode, chunk id and
				// info flag; a URL it cannot parse is logged and ends with 404.
				SmoothStreamerFragmentId id = SmoothStreamerFragmentId.parseURL(httpOriginUrl);
				if (id == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 53 * 53)+httpOriginUrl+"");
					break handleRequest;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				
				// Debug tracking only when debugSessions exists; all access holds its lock because
				// DebugThread reads it at the same time.
				if (debugSessions != null)
				{					
					synchronized (debugSessions)
					{
						debugSession = debugSessions.get(id.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = id.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						// Lookup uses the chunk id, but new entries are stored under the start
						// timecode, the key the removal after a successful send uses.
						debugRequest = debugSession.requests.get(id.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = id.getFragmentType();
							debugRequest.requestKey = id.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.requestKey, debugRequest);
						}
					}
				}
				
				// The session id comes from the fragment URL, the id onManifest wrote into the
				// manifest.
				String sessionId = id.getSessionId();
				boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
				// Same throttled check as in onManifest, sharing the base class timestamp with it.
				if(isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (curTime - super.lastHTTPOriginLicenseCheck) > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = curTime;
		    		try 
		    		{
		    			String receivedDomain = (String)MediaStreamBase.sinfo.get("");
		    			String decrypted = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),receivedDomain);
		    			if(	decrypted.indexOf(JSON.insert("", 43 * 15) +
		    					RTMPRequestAdapter.fN(ModuleConnect.getN(0x00ac))) < 0 &&
		    					decrypted.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.replace(993 / 171, "")) + ""+
		    							RTMPRequestAdapter.fN(ModuleConnect.getN(0x00ac))) < 0)
		    			{
		    				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x000000)));
		    			}
		    		} 
		    		catch (Exception e1) 
		    		{
		    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x000000)));
					}
				}
				
				// getOrCreateSession may create a session here when the URL's id is unknown; name,
				// extension and basic DVR info are then set below.
				HTTPSessionGetResponse httpSessionGetResult = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, curTime);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResult.httpStreamerSession;
				boolean newSession = httpSessionGetResult.didCreate;
				
				// Unlike onManifest, resolution uses the real session when there is one.
				HTTPStreamerStreamNameParts httpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, streamName);
				if (httpStreamNameParts.resolvedName != null)
				{
					if (newSession)
					{
						httpStreamerSession.setStreamExt(httpStreamNameParts.streamExt);
						httpStreamerSession.setStreamName(httpStreamNameParts.resolvedName);
					}

					// This DvrSessionInfo carries only instance and store id; version, playlist
					// request and alignment are known only when onManifest created the info.
					if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance2, dvrStreamId));
					
					if (phantomRequests == 0 && httpStreamerSession != null)
					{
						boolean isValidated = false;
						boolean isActive = false;
						if (httpStreamerSession != null)
						{
							// Same validation chain as onManifest, ending in 403, redirect or
							// fragment delivery.
							HTTPStreamerSessionValid httpValid = markSessionValid(appInstance2, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, queryStr, JSON.insert("", 1 - -38), httpStreamerSession, req.getRemoteAddr(), curTime, isDvr, isLive);
							isValidated = httpValid.isValidated;
							isActive = httpValid.isActive;
							
							httpStreamerSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
						
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(28 + 93, "")+httpOriginUrl+Base64.replace(5 * 61, ""));
	
							res.setResponseCode(403);
							setHTTPResponseHeader4xx(res, appCtx);
							isHandled = true;
						}
						else if (!isActive)
						{
							res.setResponseCode(403);
							setHTTPResponseHeader4xx(res, appCtx);
							isHandled = true;							
						}
						else
						{						
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance2);
							
							if (!httpStreamerSession.isAcceptSession())
							{
								res.setResponseCode(403);
								setHTTPResponseHeader4xx(res, appCtx);
								isHandled = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 1148 / 188)+httpOriginUrl+Base64.replace(-12 - -64, "")+httpStreamerSession.getSessionId()+JSON.insert("", 5 * 5)+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(res);
								isHandled = true;
							}						
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
							{  
								res.setResponseCode(403);
								setHTTPResponseHeader4xx(res, appCtx);
								isHandled = true;							
							}
							else
							{
								long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
								
								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
								String ngrpStr = queryMap.get(ngrpQueryParameter);
								if (ngrpStr != null)
									ngrp = ngrpStr;
								
								// Read with get rather than remove; the values go to the VOD index
								// lookup.
								String playStartStr = queryMap.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch (Exception e) {}
								}
								
								String playDurationStr = queryMap.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch (Exception e) {}
								}

								String playSeekStr = queryMap.get(playSeekQueryParameter);
								if (playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(playSeekStr);
									}
									catch (Exception e) {}
								}
								
								// fillSuccessful is only ever cleared by the VOD path, where the
								// index reports an incomplete fill.
								PacketFragmentList packet = null;
								boolean fillSuccessful = true;
								if (isDvr)
								{
									int contentType = appInstance2.getMediaReaderContentType(httpStreamNameParts.streamExt);
									boolean isPlaylistStream = contentType == 2;

									// 9: video fragment, 8: audio fragment
									int fragmentType = id.getFragmentType();
	  								if (fragmentType != 9 && fragmentType != 8)
	  									break handleRequest;

  									// The URL timecode is divided by MILLISTOSILVERLIGHT to get
  									// the value the DVR lookups take.
  									long startTimecodeParam = id.getStartTimecode() / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

				        			// Single DVR stream: missing manager or unloaded store is
				        			// logged and ends with 404; the fragment is looked up by time.
				        			if (!isPlaylistStream)
				        			{
				        				if (isRepeater)
				        					startDvrRepeat(ctx, httpStreamNameParts.repeaterName);
			
					        			String streamName2 = httpStreamNameParts.resolvedName;

					        			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName2, true);
					        			if (dvrStreamManager == null)
					        			{
					        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(-64 - 47, ""), Base64.replace(-66 - 14, ""), httpOriginUrl, streamName2));
					        				break handleRequest;
					        			}
					            
					        			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
					        			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
					        			if (dvrStreamStore == null || !(dvrStreamStore.isLoaded()))
					        			{
					        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 964 / 150), Base64.replace(55 * 61, ""), httpOriginUrl, streamName2, streamVersion));
					        				break handleRequest;
					        			}

			        					packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragmentType, startTimecodeParam, id.isInfo());
				        			}
				        			else
				        			{
				        				// Playlist DVR needs the playlist that onManifest stored
				        				// on the session; without it the request ends with 404.
				        				SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
										if (livePlaylist == null)
											break handleRequest;

						  				// Audio is always served from the first playlist entry, so
						  				// all bitrates share one audio track.
						  				if (fragmentType == 8)
						        		{
						        			SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);
						        			
						        			HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
					  	  					if (httpStreamNameParts2.resolvedName == null)
					  	  						break handleRequest;
					  	  					
					  	  					if (isRepeater)
					  	  						startDvrRepeat(ctx, httpStreamNameParts2.repeaterName);
					  	  				
					  	  					String streamName2 = httpStreamNameParts2.resolvedName;

				        					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId,streamName2, true);
				        					if (dvrStreamManager == null)
				        						break handleRequest;
				            
				        					String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
				        					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				        					if (dvrStreamStore == null || !(dvrStreamStore.isLoaded()))
				        						break handleRequest;
				        					
					      					// With an alignment in the session, the time is first
					      					// mapped to an aligned index so every bitrate returns
					      					// the same fragment boundaries; without it lookup is
					      					// by time.
					      					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
											if (dvrPlaylistAlignment != null)
											{
							    				long index = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appCtx, dvrStreamStore, fragmentType, startTimecodeParam, dvrPlaylistAlignment);
							    				packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, fragmentType, index, dvrPlaylistAlignment, id.isInfo());
											}
											else
												packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragmentType, startTimecodeParam, id.isInfo());
						        		}
						  				else if (fragmentType == 9)
						        		{
						  					// The URL bitrate picks the entry; an unknown bitrate
						  					// falls back to entry 0 instead of failing.
						  					SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(id.getBitrate()+""); 
						  					if (livePlaylistEntry == null){
						  						livePlaylistEntry = livePlaylist.get(0);
						  					}
						  					
						  					HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater,livePlaylistEntry.getStreamName());
				  	  						if (httpStreamNameParts2.resolvedName == null)
				  	  							break handleRequest;
				  	  					
					  	  					if (isRepeater)
					  	  						startDvrRepeat(ctx, httpStreamNameParts2.repeaterName);
											
					  	  					String streamName2 = httpStreamNameParts2.resolvedName;
					  	  					
				        					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName2, true);
				        					if (dvrStreamManager == null)
				        						break handleRequest;
				            
				        					String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
				        					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				        					if (dvrStreamStore == null || !(dvrStreamStore.isLoaded()))
				        						break handleRequest;
				        					
					  	  					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
											if (dvrPlaylistAlignment != null)
											{
							    				long index = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appCtx, dvrStreamStore, fragmentType, startTimecodeParam, dvrPlaylistAlignment);
							    				packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, fragmentType, index, dvrPlaylistAlignment, id.isInfo());
											}
											else
												packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragmentType, startTimecodeParam, id.isInfo());
						  						
						  					// The fallback to entry 0 runs only when the chosen
						  					// entry was not already the first, so a missing
						  					// first-entry fragment leaves packet null and the
						  					// request is parked.
						  					if (packet == null && livePlaylistEntry.getIndex() > 0) // fall back to the first playlist entry
						  					{		  						
							  					SmoothStreamingLivePlaylistEntry livePlaylistEntry2 = livePlaylist.get(0);
							        			HTTPStreamerStreamNameParts httpStreamNameParts22 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry2.getStreamName());
						  	  					if (httpStreamNameParts22.resolvedName == null)
						  	  						break handleRequest;
						  	  					String streamName22 = httpStreamNameParts22.resolvedName;
								  	  										  	  					
					        					IDvrStreamManager dvrStreamManager2 = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrStreamId, streamName22, true);
					        					if (dvrStreamManager2 == null)
					        						break handleRequest;
					            
					        					String streamVersion2 = getOrDetermineDvrStreamVersion(dvrStreamManager2, httpStreamerSession, streamName22);
					        					IDvrStreamStore dvrStreamStore2 = dvrStreamManager2.getStreamStore(streamVersion2);
					        					if (dvrStreamStore2 == null)
					        						break handleRequest;
					        					
						  	  					IDvrMbrPlaylistAlignment dvrPlaylistAlignment2 = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
												if (dvrPlaylistAlignment2 != null)
												{
								    				long index2 = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appCtx, dvrStreamStore2, fragmentType, startTimecodeParam, dvrPlaylistAlignment2);
								    				packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore2, fragmentType, index2, dvrPlaylistAlignment2, id.isInfo());
												}
												else
													packet = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore2, fragmentType, startTimecodeParam, id.isInfo());
						  					}
						        		}
				        			}
								}
	  							else
	  							{
	  								if (!isLive)
	  								{
										// VOD: the session index gives the fragment for type,
										// bitrate and raw timecode, with fillSuccessful set when
										// the data was only partly read.
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appCtx, httpStreamNameParts.streamExt, httpStreamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
										if (index == null)
											break handleRequest;
										
										SmoothStreamerFileFragmentList fileFragmentList = index.getFragment(id.getFragmentType(), id.getBitrate(), id.getStartTimecode(), id.isInfo());
										if (fileFragmentList != null)
										{
											packet = fileFragmentList.fragmentList;
											fillSuccessful = fileFragmentList.fillSuccessful;
											if (packet != null)
												((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(id, packet);
										}
	  								}
	  								else
	  								{
										int contentType = appInstance2.getMediaReaderContentType(httpStreamNameParts.streamExt);
										boolean isPlaylistStream = contentType == 2;

					        			MediaStreamMap mediaStreamMap = appInstance2.getStreams();
	
					        			// Tolerance handed to getVideoPacket when matching a
					        			// requested timecode to a keyframe-aligned fragment.
					        			int keyFrameAlignmentTolerance = ctx.getKeyFrameAlignmentTolerance();
					        			
				        				// Live playlist: same entry choice as DVR playlists, audio
				        				// from entry 0, video by bitrate with fallback to entry 0.
				        				if (isPlaylistStream)
					        			{
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
											if (livePlaylist == null)
												break handleRequest;
		
											if (id.getFragmentType() == 8)
											{
												SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);
												
												HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
												if (httpStreamNameParts2.resolvedName == null)
													break handleRequest;
												
							        			ILiveStreamPacketizer lsf2 = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
							        			if (lsf2 == null)
							        				break handleRequest;
												
												// Live lookups pass the raw URL timecode, while the
												// DVR branch divides it first.
												packet = ((LiveStreamPacketizerSmoothStreaming)lsf2).getAudioPacket(id.getStartTimecode(), id.isInfo());
											}
											else if (id.getFragmentType() == 9)
											{
												SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(id.getBitrate()+"");
												if (livePlaylistEntry == null)
													livePlaylistEntry = livePlaylist.get(0);
	
												HTTPStreamerStreamNameParts httpStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry.getStreamName());
												if (httpStreamNameParts2.resolvedName == null)
													break handleRequest;
												
							  					ILiveStreamPacketizer lsf2 = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
							        			if (lsf2 == null)
							        				break handleRequest;
							        			
												// A null packet usually means the fragment has not
												// been packetized yet, which parks the request
												// below.
												packet = ((LiveStreamPacketizerSmoothStreaming)lsf2).getVideoPacket(id.getStartTimecode(), id.isInfo(), keyFrameAlignmentTolerance);
												if (packet == null && livePlaylistEntry.getIndex() > 0) // fall back to the first playlist entry
												{
													SmoothStreamingLivePlaylistEntry livePlaylistEntry2 = livePlaylist.get(0);
	
													HTTPStreamerStreamNameParts httpStreamNameParts22 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, livePlaylistEntry2.getStreamName());
													if (httpStreamNameParts22.resolvedName == null)
														break handleRequest;
													
								        			ILiveStreamPacketizer lsf22 = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts22.resolvedName, super.liveStreamPacketizer, false);
								        			if (lsf22 == null)
								        				break handleRequest;
								        			
													packet = ((LiveStreamPacketizerSmoothStreaming)lsf22).getVideoPacket(id.getStartTimecode(), id.isInfo(), keyFrameAlignmentTolerance);
												}
											}
			  							}
					        			else
					        			{
					        				// Single live stream: fragment type 9 gets a video
					        				// packet and 8 an audio packet; any other type leaves
					        				// packet null and the request is parked.
					        				ILiveStreamPacketizer lsf = mediaStreamMap.getLiveStreamPacketizer(httpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
					        				if (lsf == null)
					        				{
					        					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(17 - 34, "")+httpOriginUrl+Base64.replace(-33 - 51, "")+super.liveStreamPacketizer);
					        					break handleRequest;
					        				}
				        					
					        				if (id.getFragmentType() == 9)
					        					packet = ((LiveStreamPacketizerSmoothStreaming)lsf).getVideoPacket(id.getStartTimecode(), id.isInfo(), keyFrameAlignmentTolerance);
					        				else if (id.getFragmentType() == 8)
					        					packet = ((LiveStreamPacketizerSmoothStreaming)lsf).getAudioPacket(id.getStartTimecode(), id.isInfo());
					        			}
	
					        			((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(id, packet);
	  								}
	  							}
	
								// A missing packet is not an error here: the request is parked and
								// service retries it each tick until requestTimeout, then answers
								// 404.
								if (packet == null)
								{
									if (doDebug)
										System.out.println(JSON.insert("", 47 * 25)+httpOriginUrl+"");
									keepOpen = true;
								}
								else
								{
									// For a partly filled VOD fragment a positive
									// responseOnIncompleteChunk is sent as the status instead; at
									// zero or below the partial fragment is served.
									if (!fillSuccessful)
									{
										int responseOnIncompleteChunk = appCtx.getResponseOnIncompleteChunk();
										if (responseOnIncompleteChunk > 0)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 76 + 75)+httpOriginUrl+Base64.replace(-49 - -35, "")+responseOnIncompleteChunk);
	
											res.setResponseCode(responseOnIncompleteChunk);
											setHTTPResponseHeader4xx(res, appCtx);
											isHandled = true;
	
											break handleRequest;
										}
									}
	
									// checkAndSetPlayLogged makes the play log entry appear only
									// on the first fragment sent for the session.
									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null,httpStreamerSession.getStream(), JSON.insert("", 41 + 63), "", 200,  httpStreamerSession.getStreamName());
								
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(res);
									
									res.setHeader(Base64.replace(127 - 81, ""), "");
									res.setHeader(Base64.replace(40 + 74, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlMediaChunk());
									res.setHeader(JSON.insert("", 45 - 5), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlMediaChunk());
									res.setHeader(JSON.insert("", 35 * 55), getHTTPDate());
									
									// The fragment list is written through setResponseBody, which
									// honours the request's byte range.
									int respSend = setResponseBody(packet.getFragments(),((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 828 / 158)+respSend);
									// The stream's media counter gets body bytes only; the session
									// counter also counts header bytes.
									if (httpStreamerSession != null)
									{
										IMediaStream stream = httpStreamerSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(respSend, 1);
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(respSend + res.getHeaderSize(), 1);
									}
									if (doDebug)
										System.out.println(JSON.insert("", 212 / 42)+httpOriginUrl+Base64.replace(7 - 26, "")+respSend);
									isHandled = true;
	
									// remove the debug entry for this request
									if (debugSessions != null)	
									{
										// Removes the entry added above for this start timecode,
										// so the debug dump lists only fragments still waiting.
										synchronized (debugSessions)
										{
											if (debugRequest != null)
											{
												debugSession.requests.remove(id.getStartTimecode()+"");
											}
										}
									}
								}
							}
						}
					}
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 55 * 27),e);
		}
		
		if (!isHandled)
		{
			if (keepOpen)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
				setHTTPResponseHeader4xx(res, appCtx);
			}
		}
	}

	/**
	 * Serves a data fragment, only for live streams outside DVR. It parses the fragment id and
	 * runs the same session validation as onISMVData. DVR and VOD requests pass validation but
	 * match no branch, so they end in 404.
	 */
	public void onISMDData(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean isHandled = false;
		boolean keepOpen = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(11 - 7, ""));
		IHTTPStreamerApplicationContext appCtx = null;
		
		handleRequest:
		try
		{
    		String httpOrigin = req.getHeader(Base64.replace(20 - -6, ""));
    		if (httpOrigin != null)
    		{
	    		String httpOriginUrl = HTTPStreamerUtils.urlDecode(httpOrigin);
	    		
	    		SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpOriginUrl, true);
	    		
	    		String appName = smoothStreamingURL.getAppName();
	    		String appInstance = smoothStreamingURL.getAppInstanceName();
	    		String streamName = smoothStreamingURL.getStreamName();

	    		String queryStr = smoothStreamingURL.getQueryStr();
	    		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(-23 - -3, "")+httpOriginUrl+Base64.replace(733 / 130, "")+appName+""+appInstance);
					break handleRequest;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer ctx = null;
	        	if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
	        		ctx = (HTTPStreamerApplicationContextSmoothStreamer)appCtx;

				IApplicationInstance appInstance2 = appCtx.getAppInstance();
				setThreadContext(appInstance2);
				
				String streamDomainStr = getStreamDomainStr(appInstance2, streamName);
	        	int phantomRequests = 0;
				boolean isLive = isLive(appInstance2);
				boolean isRepeater = isRepeater(appInstance2);
				boolean isDvr = isDvr(appInstance2, queryMap);
				String dvrStreamId = determineDvrId(isDvr, isRepeater);
	
				// Fragment id parsing and debug tracking match onISMVData.
				SmoothStreamerFragmentId id = SmoothStreamerFragmentId.parseURL(httpOriginUrl);
				if (id == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 103 - 100)+httpOriginUrl+"");
					break handleRequest;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				
				if (debugSessions != null)
				{					
					synchronized (debugSessions)
					{
						debugSession = debugSessions.get(id.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = id.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(id.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = id.getFragmentType();
							debugRequest.requestKey = id.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.requestKey, debugRequest);
						}
					}
				}

				String sessionId = id.getSessionId();
				boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
				if(isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (curTime - super.lastHTTPOriginLicenseCheck) > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = curTime;
		    		try 
		    		{
		    			String receivedDomain = (String)MediaStreamBase.sinfo.get("");
		    			String decrypted = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),receivedDomain);
		    			if(	decrypted.indexOf(JSON.insert("", 1432 / 247) +
		    					RTMPRequestAdapter.fN(ModuleConnect.getN(0x00ac))) < 0 &&
		    					decrypted.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.insert("", 24 - 13)) + ""+
		    							RTMPRequestAdapter.fN(ModuleConnect.getN(0x00ac))) < 0)
		    			{
		    				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x000000)));
		    			}
		    		} 
		    		catch (Exception e1) 
		    		{
		    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x000000)));
					}
				}
				
				// Session lookup by the URL's session id, as in onISMVData.
				HTTPSessionGetResponse httpSessionGetResult = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, curTime);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResult.httpStreamerSession;
				boolean newSession = httpSessionGetResult.didCreate;
						
				HTTPStreamerStreamNameParts httpStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance2, isRepeater, streamName);
				if (httpStreamNameParts.resolvedName != null)
				{
					if (newSession)
					{
						httpStreamerSession.setStreamExt(httpStreamNameParts.streamExt);
						httpStreamerSession.setStreamName(httpStreamNameParts.resolvedName);
					}

					if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance2, dvrStreamId));
					
					if (phantomRequests == 0 && httpStreamerSession != null)
					{
						boolean isValidated = false;
						boolean isActive = false;
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid httpValid = markSessionValid(appInstance2, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, queryStr, Base64.replace(6 - 22, ""), httpStreamerSession, req.getRemoteAddr(), curTime, isDvr, isLive);
							isValidated = httpValid.isValidated;
							isActive = httpValid.isActive;
							
							httpStreamerSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
						
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(574 / 131, "")+httpOriginUrl+Base64.replace(1133 / 162, ""));
	
							res.setResponseCode(403);
							setHTTPResponseHeader4xx(res, appCtx);
							isHandled = true;
						}
						else if (!isActive)
						{
							res.setResponseCode(403);
							setHTTPResponseHeader4xx(res, appCtx);
							isHandled = true;							
						}
						else
						{						
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance2);
							
							if (!httpStreamerSession.isAcceptSession())
							{
								res.setResponseCode(403);
								setHTTPResponseHeader4xx(res, appCtx);
								isHandled = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(50 - 31, "")+httpOriginUrl+JSON.insert("", 45 * 27)+httpStreamerSession.getSessionId()+Base64.replace(78 - 73, "")+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(res);
								isHandled = true;
							}						
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
							{  
								res.setResponseCode(403);
								setHTTPResponseHeader4xx(res, appCtx);
								isHandled = true;							
							}
							else if (!isDvr && isLive)
							{
			        			// A missing packetizer is logged and ends with 404; for data
			        			// requests that holds for repeaters too.
			        			ILiveStreamPacketizer lsf = appInstance2.getStreams().getLiveStreamPacketizer(httpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
			        			if (lsf == null)
			        			{
			        				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 41 * 51)+httpOriginUrl+Base64.replace(1007 / 175, "")+super.liveStreamPacketizer);
			        				break handleRequest;
			        			}
								
								// getDataPacket gets the raw URL timecode and info flag and
								// returns the data fragment bytes, or null when none exist yet.
								byte[] dchk = ((LiveStreamPacketizerSmoothStreaming)lsf).getDataPacket(id.getStartTimecode(), id.isInfo());
								
								// Null parks the request for service to retry, as with media
								// fragments.
								if (dchk == null)
								{
									if (doDebug)
										System.out.println(JSON.insert("", 29 + 23)+httpOriginUrl+"");
									keepOpen = true;
								}
								else
								{
									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null,httpStreamerSession.getStream(), Base64.replace(269 / 53, ""), "", 200,  httpStreamerSession.getStreamName());
									
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(res);

									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null,httpStreamerSession.getStream(), JSON.insert("", 732 / 121), "", 200,  httpStreamerSession.getStreamName());
									
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(res);
									
									// Same header pattern as media fragments, with the context's
									// data-chunk cache-control values.
									res.setHeader(JSON.insert("", 17 - 40), "");
									res.setHeader(Base64.replace(29 * 7, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlDataChunk());
									res.setHeader(Base64.replace(41 + 45, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlDataChunk());
									res.setHeader(JSON.insert("", 1012 / 235), getHTTPDate());
									
									setResponseBody(dchk, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
									
									isHandled = true;
									if (doDebug)
										System.out.println(JSON.insert("", 5 * 5)+httpOriginUrl+JSON.insert("", 1374 / 213)+dchk.length);
		
									// remove the debug entry for this request
									if (debugSessions != null)	
									{
										synchronized (debugSessions)
										{
											if (debugRequest != null)
											{
												debugSession.requests.remove(id.getStartTimecode()+"");
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 37 * 47),e);
		}
		
		// Same exit rule as the other handlers: parked when keepOpen, else 404.
		if (!isHandled)
		{
			if (keepOpen)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
				setHTTPResponseHeader4xx(res, appCtx);
			}
		}
	}
	
	/**
	 * Handles a publish request whose body arrives in chunks. An optional header check
	 * authenticates the publisher; the body is then copied out, and a 200 is set once the body
	 * ends with the last-chunk marker of HTTP chunked transfer encoding.
	 */
	public void onPublishChunked(long curTime, IoSession session, IVHost vhost, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes)
	{
		System.out.println(Base64.replace(944 / 163, ""));
		// headerLength is where the body starts in the buffer and contentLength how many bytes
		// follow.
		int contentLength = rtmpReq.getContentLength();
		int headerLength = rtmpReq.getHeaderLength();
		ByteBuffer body = rtmpReq.getBody();
		
		byte[] msg = null;
		
		// Authentication runs only when the message has headers; a message with only body bytes
		// skips straight to the body check.
		if (headerLength > 0)
		{
    		HTTPStreamerRequest httpReq = new HTTPStreamerRequest(rtmpReq);
            // Reads a request header holding the publish URI, which is cut at the first match of a
            // fixed marker before SmoothStreamingURL parses it.
            String flashURI = httpReq.getHeader(JSON.insert("", 7 * 15));
        
            if (flashURI != null)
            {
        		System.out.println(Base64.replace(167 / 43, "")+flashURI);
            	
            	String httpOriginUrl = flashURI;
            	int r = httpOriginUrl.toLowerCase().indexOf(Base64.replace(-10 - 55, ""));
            	if (r >= 0)
            		httpOriginUrl = httpOriginUrl.substring(0, r);
	    		
	    		// The false argument differs from the manifest and fragment handlers, which pass
	    		// true.
	    		SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpOriginUrl, false);
	    		
	    		String appName = smoothStreamingURL.getAppName();
	    		String appInstance = smoothStreamingURL.getAppInstanceName();
	    		smoothStreamingURL.getStreamName();
	    		HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());

        		System.out.println(Base64.replace(31 * 39, "")+appName+""+appInstance);
	    		
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(55 * 57, "")+flashURI+JSON.insert("", -19 - -23)+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ctx = null;
		        	if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		        		ctx = (HTTPStreamerApplicationContextSmoothStreamer)appCtx;
		        	
		            // verify digest if there is an authentication object
					setThreadContext(appCtx.getAppInstance());
		
					// authenticateHTTPProvider sees the request and a wrapper around the RTMP
					// response; on rejection three headers are set, two removed, and the method
					// returns without reading the body.
					IAuthenticate authHandler = ctx.getAuthenticateHandler();
		            if (authHandler != null && !((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, httpReq, new HTTPStreamerResponse(rtmpRes)))
		            {
		            	rtmpRes.setHeader(JSON.insert("", -15 - -64), "");
		            	rtmpRes.setHeader(Base64.replace(28 + 82, ""), "");
		            	rtmpRes.setHeader(Base64.replace(44 - -39, ""), getHTTPDate());
		                rtmpRes.removeHeader(Base64.replace(-53 - 20, ""));
		            	rtmpRes.removeHeader(Base64.replace(-46 - 9, ""));
		            	return;
		            }
				}
            }
		}
		
		// Copies exactly contentLength bytes starting right after the headers.
		if (contentLength > 0)
		{
			msg = new byte[contentLength];
			body.position(headerLength);
			body.get(msg);
			System.out.println(Base64.replace(51 + 29, "")+msg.length);

			// Example: a body ending in the bytes '0', CR, LF, CR, LF is a last chunk of size
			// zero, so the upload is complete and 200 is set; any other ending leaves the response
			// code unset here.
			if (msg.length >= 5)
			{
				if (msg[msg.length-5] == (byte)'0' && msg[msg.length-4] == (byte)'\r' && msg[msg.length-3] == (byte)'\n' && 
					msg[msg.length-2] == (byte)'\r' && msg[msg.length-1] == (byte)'\n')
				{
					rtmpRes.setResponseCode(200);
					rtmpRes.setHeader(JSON.insert("", 15 * 31), "");
	            	rtmpRes.setHeader(Base64.replace(49 * 17, ""), "");
	            	rtmpRes.setHeader(Base64.replace(41 * 33, ""), getHTTPDate());
	            	rtmpRes.removeHeader(JSON.insert("", 51 * 13));
	            	rtmpRes.removeHeader(JSON.insert("", 72 + 67));
	            	rtmpRes.removeHeader(JSON.insert("", 90 - 63));
	        		System.out.println(Base64.replace(672 / 127, ""));
				}
			}
		}
		
		
	}

	/**
	 * Handles a non-chunked publish request. It prints header and body bytes, parses the URI
	 * header up to a fixed marker and finds the application context. One URL suffix goes through
	 * authentication and gets 200, another gets 404, and all other publish URLs also end in 404.
	 */
	public void onPublish(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean isHandled = false;
		boolean keepOpen = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(4 + 16, ""));
		
		IHTTPStreamerApplicationContext appCtx = null;
		
		System.out.println(JSON.insert("", 64 + 98));
		
		// Debug output of the raw header and body bytes, formatted by DebugUtils.
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(Base64.replace(23 * 17, "")+headerBytes.length+Base64.replace(1060 / 231, "")+DebugUtils.formatBytes(headerBytes));
		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
			System.out.println(Base64.replace(7 * 31, "")+msgBytes.length+JSON.insert("", 57 * 63)+DebugUtils.formatBytes(msgBytes));

		try
		{
    		// Without this header nothing is handled and the request ends with 404.
    		String flashURI = req.getHeader(JSON.insert("", 36 - -62));
    		
    		if (flashURI != null)
    		{
	    		String httpOriginUrl = HTTPStreamerUtils.urlDecode(flashURI);
    			
    			if (doDebug)
    				System.out.println(JSON.insert("", 89 - 26)+httpOriginUrl);
	    		
	    		String httpOriginUrlLowerCase = httpOriginUrl.toLowerCase();
	    		// If the marker is missing, indexOf gives -1 and substring throws; the catch below
	    		// logs it and the request ends with 404.
	    		String httpOriginPath = httpOriginUrl.substring(0, httpOriginUrlLowerCase.indexOf(JSON.insert("", 433 / 84)));
	    		
	    		SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpOriginPath, false);
	    		
	    		String appName = smoothStreamingURL.getAppName();
	    		String appInstance = smoothStreamingURL.getAppInstanceName();
	    		String streamName = smoothStreamingURL.getStreamName();
	    		
	    		Map<String, String> queryMap = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());

	    		System.out.println(Base64.replace(-49 - -20, "")+appName+""+appInstance);
				// A missing application context is only logged; the exit rule then sends 404.
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 1156 / 177)+httpOriginUrl+Base64.replace(108 - 42, "")+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ctx = null;
		        	if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		        		ctx = (HTTPStreamerApplicationContextSmoothStreamer)appCtx;

					IApplicationInstance appInstance2 = appCtx.getAppInstance();
					setThreadContext(appInstance2);
		
					getStreamDomainStr(appInstance2, streamName);
					isLive(appInstance2);
					isRepeater(appInstance2);
					isDvr(appInstance2, queryMap);
					
					// Content length is only printed here; this handler does not read the body.
					long contentLength = req.getContentLength();
					System.out.println(Base64.replace(3 * 55, "")+contentLength);
					
		    		System.out.println(JSON.insert("", 842 / 126)+httpOriginUrl);
					
		    		if (httpOriginUrl.endsWith(JSON.insert("", 101 - 98)))
		    		{
			    		IAuthenticate authHandler = ctx.getAuthenticateHandler();
			            // A rejected request gets three headers set and two removed, and is marked
			            // handled without a status code from this method.
			            if (authHandler != null && !((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, req, res))
			            {
			            	res.setHeader(Base64.replace(49 * 31, ""), "");
			            	res.setHeader(Base64.replace(11 * 23, ""), "");
			            	res.setHeader(Base64.replace(51 + 27, ""), getHTTPDate());
			            	res.removeHeader(Base64.replace(108 + 86, ""));
			            	res.removeHeader(Base64.replace(17 * 23, ""));
			            	isHandled = true;
			            }
			            else
			            {
			            	// An accepted request gets the same header edits and a 200.
			            	res.setHeader(Base64.replace(98 + 91, ""), "");
			            	res.setHeader(Base64.replace(1127 / 210, ""), "");
			            	res.setHeader(JSON.insert("", 51 * 53), getHTTPDate());
			            	res.removeHeader(Base64.replace(35 * 21, ""));
			            	res.removeHeader(Base64.replace(25 * 31, ""));
				            res.setResponseCode(200);
			                isHandled = true;
			            }
		    		}
		    		else if (httpOriginUrl.endsWith(Base64.replace(663 / 206, "")))
		    		{
		            	// This suffix is answered with a 404 after the same header edits.
		            	res.setHeader(Base64.replace(1710 / 245, ""), "");
		            	res.setHeader(Base64.replace(17 * 5, ""), "");
		            	res.setHeader(JSON.insert("", 1157 / 179), getHTTPDate());
	                    res.removeHeader(Base64.replace(-6 - 4, ""));
	                    res.removeHeader(Base64.replace(381 / 71, ""));
		                res.setResponseCode(404);
		                setHTTPResponseHeader4xx(res, appCtx);
		            	isHandled = true;
		    		}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(18 - 54, ""),e);
		}
		
		// keepOpen is never set in this handler, so every unfinished publish request ends in 404.
		if (!isHandled)
		{
			if (keepOpen)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
				setHTTPResponseHeader4xx(res, appCtx);
			}
		}
	}

	/**
	 * The handlers pass this adapter to getOrCreateSession as its IHTTPSessionFactory and cast the
	 * sessions they get back to HTTPStreamerSessionSmoothStreamer.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
