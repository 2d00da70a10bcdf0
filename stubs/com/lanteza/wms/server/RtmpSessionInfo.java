// Stand-in for the media server host: per-connection state kept in the IoSession (pending request, idle and write tracking, HTTP sessions).
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-connection state. The pending request is handled under the object's lock and the HTTP
 * session set under its own lock, with getHTTPSession returning a copy; the other fields are
 * unsynchronized.
 */
public class RtmpSessionInfo
{
	protected RtmpRequestMessage pendingRequest = null;
	protected boolean closeOnIdle = false;
	protected long lastBytesToWriteBytes = -1;
	protected long lastBytesToWriteTimecode = -1;
	protected Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}
}
