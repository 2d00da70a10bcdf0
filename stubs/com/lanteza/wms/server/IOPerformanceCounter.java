// Stand-in for the media server host: plain counter of the bytes and messages sent.
package com.lanteza.wms.server;

public class IOPerformanceCounter
{
	protected long messagesOutBytes = 0;
	protected long messagesOutCount = 0;

	public synchronized void incrementMessagesOut(long bytes, int count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
	}
}
