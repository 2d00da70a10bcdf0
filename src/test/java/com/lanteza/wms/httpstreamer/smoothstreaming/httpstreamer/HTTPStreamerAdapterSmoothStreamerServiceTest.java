package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.StandInHost;
import com.lanteza.wms.server.StandInIoSession;

import org.junit.Before;
import org.junit.Test;

/**
 * HTTPStreamerAdapterSmoothStreamer.service driven as the stand-in host drives it: one connection
 * (an IoSession holding its RtmpSessionInfo), HTTP requests and timer ticks (request type 3).
 * Default timeouts: keep-alive 5000 ms, time-to-live 500 ms.
 */
public class HTTPStreamerAdapterSmoothStreamerServiceTest
{
	private StandInHost host;
	private StandInIoSession session;
	private RtmpSessionInfo sessionInfo;

	@Before
	public void setUp() throws Exception
	{
		host = new StandInHost(System.getProperty("java.io.tmpdir"));
		sessionInfo = new RtmpSessionInfo();
		session = new StandInIoSession(sessionInfo);
	}

	private RtmpResponseMessage tick(long idleMillis)
	{
		// Backdates the last I/O, so the tick sees the connection as idle for that long.
		session.setLastIoTime(System.currentTimeMillis() - idleMillis);
		return host.service(session, new RtmpRequestMessage(host.getVHost(), RtmpRequestMessage.TYPE_TIMER));
	}

	private RtmpResponseMessage publishChunk(String chunks)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(host.getVHost(), "POST /live/stream HTTP/1.1\r\n\r\n".getBytes(), chunks.getBytes());
		req.setChunkedMsg(true);
		return host.service(session, req);
	}

	// every GET goes to onManifest (the path suffixes are hidden), which reads the request URI through a hidden header name, finds none and answers 404
	@Test
	public void getRequestGoesToManifestAndAnswers404()
	{
		RtmpResponseMessage res = host.service(session, host.createGetRequest("/vod/mp4:sample.mp4"));

		assertEquals(404, res.getResponseCode());
		assertEquals(0, res.getBodyLength());
		assertFalse(sessionInfo.isPendingRequest());
	}

	@Test
	public void timerTickServesPendingRequestAndClearsIt()
	{
		sessionInfo.setPendingRequest(host.createGetRequest("/vod/mp4:sample.mp4"));

		RtmpResponseMessage res = tick(0);

		assertEquals(404, res.getResponseCode());
		assertFalse(sessionInfo.isPendingRequest());
		assertFalse(session.isClosing());
	}

	@Test
	public void timerTickClosesConnectionIdlePastKeepAliveTimeout()
	{
		// 1000 ms is under the 5000 ms keep-alive timeout; 6000 ms is past it.
		tick(1000);
		assertFalse(session.isClosing());

		tick(6000);
		assertTrue(session.isClosing());
	}

	@Test
	public void timerTickClosesCloseOnIdleConnectionPastTimeToLive()
	{
		sessionInfo.setCloseOnIdle(true);

		// 100 ms is under the 500 ms time-to-live and 1000 ms is past it; both are under
		// keep-alive, so only close-on-idle can close here.
		tick(100);
		assertFalse(session.isClosing());

		tick(1000);
		assertTrue(session.isClosing());
	}

	// a connection with bytes still to write is not idle while the bytes move; it closes when they stall past the keep-alive timeout
	@Test
	public void timerTickKeepsBusyConnectionOpenUntilItsWritesStall()
	{
		session.setScheduledWriteBytes(1000);
		tick(60000);
		// A changed count of bytes to write counts as progress, so 60 s without I/O still does not
		// close the connection.
		session.setScheduledWriteBytes(500);
		tick(60000);
		assertFalse(session.isClosing());

		// Backdates the last change of the pending bytes by 6000 ms, past keep-alive, so the
		// writes now count as stalled.
		sessionInfo.setLastBytesToWriteTimecode(System.currentTimeMillis() - 6000);
		tick(60000);
		assertTrue(session.isClosing());
	}

	@Test
	public void chunkedPublishEndingInTerminatingChunkAnswers200()
	{
		assertEquals(200, publishChunk("5\r\nhello\r\n0\r\n\r\n").getResponseCode());
	}

	@Test
	public void chunkedPublishWithoutTerminatingChunkGetsNoAnswer()
	{
		// Without the zero-size chunk the body is not complete, so no 200 comes back.
		assertNotEquals(200, publishChunk("5\r\nhello\r\n").getResponseCode());
	}
}
