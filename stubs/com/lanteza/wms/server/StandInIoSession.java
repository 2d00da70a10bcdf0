// Stand-in for the media server host: a connection with no socket; its last I/O time and scheduled write bytes are set by the caller, close() is recorded (isClosing).
package com.lanteza.wms.server;

import java.net.SocketAddress;

import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;

public class StandInIoSession extends BaseIoSession
{
	protected long lastIoTime = System.currentTimeMillis();
	protected int scheduledWriteBytes = 0;

	// the adapter reads the connection's RtmpSessionInfo under a hidden attribute name, which evaluates to ""
	public StandInIoSession(RtmpSessionInfo rtmpSessionInfo)
	{
		setAttribute("", rtmpSessionInfo);
	}

	/**
	 * MINA's BaseIoSession gives the later of the last read and write times; here only
	 * setLastIoTime changes it.
	 */
	@Override
	public long getLastIoTime()
	{
		return lastIoTime;
	}

	public void setLastIoTime(long lastIoTime)
	{
		this.lastIoTime = lastIoTime;
	}

	@Override
	public int getScheduledWriteBytes()
	{
		return scheduledWriteBytes;
	}

	public void setScheduledWriteBytes(int scheduledWriteBytes)
	{
		this.scheduledWriteBytes = scheduledWriteBytes;
	}

	@Override
	protected void updateTrafficMask()
	{
	}

	public IoService getService()
	{
		return null;
	}

	public IoServiceConfig getServiceConfig()
	{
		return null;
	}

	public IoHandler getHandler()
	{
		return null;
	}

	public IoSessionConfig getConfig()
	{
		return null;
	}

	public IoFilterChain getFilterChain()
	{
		return null;
	}

	public TransportType getTransportType()
	{
		return TransportType.SOCKET;
	}

	public SocketAddress getRemoteAddress()
	{
		return null;
	}

	public SocketAddress getLocalAddress()
	{
		return null;
	}

	public SocketAddress getServiceAddress()
	{
		return null;
	}
}
