/*
 * setUp roots a host at a temporary folder and uses its file application instance. newSession
 * creates sessions through the adapter and binds them to that context. The first test registers a
 * Listener as a module and sends the create notice only when the session reports one pending. It
 * then opens two MP4 indexes and checks that shutdown closes their entries, removes them from the
 * cache and sends the destroy notice. The transcoder tests build a TranscoderVODSession with two
 * or three destinations and check the bitrate order, the per-destination entries and the totals
 * that indexTranscoderVOD produces.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexBase;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.StandInHost;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mp4parser.muxer.MemoryDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;

/**
 * The Smooth Streaming session as the host creates and ends it (through the adapter's
 * createHTTPSessionInstance): its index cache, its shutdown and notices, and the index of
 * a transcoder VOD session.
 */
public class HTTPStreamerSessionSmoothStreamerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInHost host;
	private ApplicationInstance appInstance;
	private IHTTPStreamerApplicationContext appCtx;

	@Before
	public void setUp() throws Exception
	{
		host = new StandInHost(folder.getRoot().getPath());
		appInstance = host.getFileAppInstance();
		appCtx = appInstance.getHTTPStreamerApplicationContext("", true);
	}

	private HTTPStreamerSessionSmoothStreamer newSession(boolean httpOrigin)
	{
		HTTPStreamerSessionSmoothStreamer session = (HTTPStreamerSessionSmoothStreamer)((HTTPStreamerAdapterSmoothStreamer)host.getAdapter()).createHTTPSessionInstance();
		session.setSessionId("1");
		session.setHTTPStreamerApplicationContext(appCtx);
		// The HTTP-origin flag decides whether an index that asks to reload its media list is
		// built again.
		session.setHTTPOrigin(httpOrigin);
		return session;
	}

	private IHTTPStreamerSmoothStreamerIndex getIndex(HTTPStreamerSessionSmoothStreamer session, String streamExt, String name)
	{
		// Passes a fixed play start of 0, duration and seek of -1, and no transcode value, instead
		// of reading them from the session.
		return session.getIndex(session, appCtx, streamExt, name, 0, -1, -1, null);
	}

	// the modules' notices, as the host's module functions pass them on
	public static class Listener
	{
		/**
		 * Notices are kept in arrival order, so the assertion checks their order as well as their
		 * content.
		 */
		List<String> notices = new ArrayList<String>();

		public void onHTTPSmoothStreamingSessionCreate(IHTTPStreamerSession httpSession)
		{
			notices.add("create " + httpSession.getSessionId());
		}

		public void onHTTPSmoothStreamingSessionDestroy(IHTTPStreamerSession httpSession)
		{
			notices.add("destroy " + httpSession.getSessionId());
		}
	}

	// an MP4 file of 2 s of AAC (48 kHz stereo), written from ADTS frames
	private void writeAudioMP4(String name) throws Exception
	{
		ByteArrayOutputStream adts = new ByteArrayOutputStream();
		// 94 frames × 1024 / 48000 ≈ 2.005 s.
		for (int i = 0; i < 94; i++)
		{
			// The frame length 47 is spread over the header as a 13-bit field. Byte 3 gets 47 >>
			// 11 = 0, byte 4 gets 47 >> 3 = 5, and byte 5 gets (47 & 7) << 5 | 0x1f = 0xff.
			int len = 7 + 40;
			adts.write(new byte[] {(byte)0xff, (byte)0xf1, 0x4c, (byte)(0x80 | (len >> 11)), (byte)(len >> 3), (byte)(((len & 7) << 5) | 0x1f), (byte)0xfc});
			adts.write(new byte[40]);
		}
		Movie movie = new Movie();
		// AACTrackImpl parses the ADTS stream into one sample per frame.
		movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		out.close();
	}

	@Test
	public void shutdownClosesEveryIndexAndSendsTheNotices() throws Exception
	{
		writeAudioMP4("a.mp4");
		writeAudioMP4("b.mp4");
		Listener listener = new Listener();
		appInstance.getModFunctions().addModule(listener);
		HTTPStreamerSessionSmoothStreamer session = newSession(false);
		// The create notice is sent only while the session reports it pending, and the call clears
		// that state.
		if (session.getAndClearNotifyCreate())
			host.getAdapter().notifySessionCreate(session, appInstance);

		List<HTTPStreamerSmoothStreamerIndexEntry> entries = new ArrayList<HTTPStreamerSmoothStreamerIndexEntry>();
		for (String name : new String[] {"a.mp4", "b.mp4"})
			entries.addAll(((HTTPStreamerSmoothStreamerIndexBase)getIndex(session, "mp4", name)).getAllEntries());
		assertEquals(2, entries.size());
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
			assertTrue(entry.isOpen());

		session.shutdown();

		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
			assertFalse(entry.isOpen());
		assertFalse(session.containsIndex("a.mp4"));
		assertFalse(session.containsIndex("b.mp4"));
		// The test never calls a destroy notify itself, so "destroy 1" must come from shutdown.
		assertEquals(Arrays.asList("create 1", "destroy 1"), listener.notices);
	}

	// a SMIL that cannot be read leaves an index asking to reload its media list: only an HTTP-origin session builds it anew
	@Test
	public void httpOriginSessionRebuildsIndexThatAsksToReload() throws Exception
	{
		HTTPStreamerSessionSmoothStreamer session = newSession(false);
		IHTTPStreamerSmoothStreamerIndex index = getIndex(session, "smil", "missing.smil");
		assertTrue(index.isReloadMediaList());
		// A non-origin session keeps returning the cached index even though it asks to reload.
		assertSame(index, getIndex(session, "smil", "missing.smil"));

		writeAudioMP4("a.mp4");
		HTTPStreamerSessionSmoothStreamer origin = newSession(true);
		IHTTPStreamerSmoothStreamerIndex file = getIndex(origin, "mp4", "a.mp4");
		assertFalse(file.isReloadMediaList());
		// An index that does not ask to reload is kept, even by an origin session.
		assertSame(file, getIndex(origin, "mp4", "a.mp4"));
		index = getIndex(origin, "smil", "missing.smil");
		// The first origin lookup built and cached an index that asks to reload, so this second
		// lookup builds a new one.
		IHTTPStreamerSmoothStreamerIndex rebuilt = getIndex(origin, "smil", "missing.smil");
		assertNotNull(rebuilt);
		assertNotSame(index, rebuilt);
	}

	/**
	 * The frame size holder carries the destination's actual output size. The pass-through and
	 * audio-only destinations use 0 by 0.
	 */
	private static TranscoderVODDestination destination(boolean audioOnly, TranscoderStreamDestinationAudio audio, TranscoderStreamDestinationVideo video, int width, int height)
	{
		TranscoderStreamDestination streamDestination = new TranscoderStreamDestination();
		streamDestination.setAudio(audio);
		streamDestination.setVideo(video);
		TranscoderVODDestination destination = new TranscoderVODDestination();
		destination.setStreamDestination(streamDestination);
		destination.setAudioOnly(audioOnly);
		TranscoderVideoFrameSizeHolder frameSize = new TranscoderVideoFrameSizeHolder();
		frameSize.setActualWidth(width);
		frameSize.setActualHeight(height);
		destination.setVideoFrameSizeHolder(frameSize);
		return destination;
	}

	private static TranscoderStreamDestinationAudio audio(boolean passThrough, int bitrate)
	{
		TranscoderStreamDestinationAudio audio = new TranscoderStreamDestinationAudio();
		audio.setPassThrough(passThrough);
		audio.setBitrate(bitrate);
		audio.setCodec(10);
		return audio;
	}

	private static TranscoderStreamDestinationVideo video(boolean passThrough, int bitrate)
	{
		TranscoderStreamDestinationVideo video = new TranscoderStreamDestinationVideo();
		video.setPassThrough(passThrough);
		video.setBitrate(bitrate);
		video.setCodec(7);
		return video;
	}

	// source: 128 kbps audio, 1 Mbps 640x360 video; destinations: transcoded 1280x720 at 1 Mbps, source, audio-only
	private HTTPStreamerSessionSmoothStreamer transcoderSession(boolean withAudioOnly)
	{
		MediaCodecInfoVideo sourceVideo = new MediaCodecInfoVideo();
		sourceVideo.setDisplayWidth(640);
		sourceVideo.setDisplayHeight(360);
		TranscoderVODSession vodSession = new TranscoderVODSession();
		vodSession.setSourceAudioInfo(new MediaCodecInfoAudio(), 128000);
		vodSession.setSourceVideoInfo(sourceVideo, 1000000);

		TranscoderVODDestination transcoded = destination(false, audio(false, 96000), video(false, 1000000), 1280, 720);
		vodSession.getVODDestinations().add(transcoded);
		// indexTranscoderVOD turns these bytes into the codecPrivateData checked in the first
		// transcoder test.
		vodSession.setVideoTranscoderAVCCBytes(transcoded, new byte[] {1, 66, 0, 30, (byte)0xff, (byte)0xe1, 0, 3, 0x67, 66, 30, 1, 0, 2, 0x68, 5});
		// Pass-through audio and video with bitrate 0, so this destination's video takes the
		// source's 640x360 and 1000000.
		vodSession.getVODDestinations().add(destination(false, audio(true, 0), video(true, 0), 0, 0));
		if (withAudioOnly)
			vodSession.getVODDestinations().add(destination(true, audio(false, 64000), null, 0, 0));

		HTTPStreamerSessionSmoothStreamer session = newSession(false);
		session.setTranscoderVODSession(vodSession);
		session.indexTranscoderVOD(appCtx, "vod/mp4:sample.mp4");
		return session;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void indexTranscoderVODOrdersAudioThenVideoBitrates()
	{
		HTTPStreamerSessionSmoothStreamer session = transcoderSession(true);

		// Audio comes first, then video. The transcoded video and the source video are both
		// 1000000, so the source entry is keyed "1000001" to keep the keys unique.
		assertEquals(Arrays.asList("64000", "1000000", "1000001"), session.getTranscoderVODIndexDestinationsOrder());
		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> map = session.getTranscoderVODIndexDestinationsMap();
		assertTrue(map.get("64000").isAudio);
		HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoded = map.get("1000000");
		assertTrue(transcoded.isVideoTranscode);
		assertEquals(1000000, transcoded.getBitrate());
		assertEquals("00000001" + BufferUtils.encodeHexString(new byte[] {0x67, 66, 30}) + "00000001" + BufferUtils.encodeHexString(new byte[] {0x68, 5}), transcoded.codecPrivateData);
		HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex source = map.get("1000001");
		assertFalse(source.isVideoTranscode);
		assertEquals(640, source.width);
		assertEquals(360, source.height);

		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)session.getTranscoderVODIndex();
		// The audio bitrate comes from the audio-only destination (64000), while maxWidth and
		// maxHeight come from the largest video, 1280x720.
		assertEquals(64000, vodIndex.audioBitrate);
		assertEquals(1280, vodIndex.maxWidth);
		assertEquals(720, vodIndex.maxHeight);
	}

	// without an audio-only destination the source audio passed through wins over a transcoded one
	@Test
	public void indexTranscoderVODPrefersPassThroughAudioToTranscoded()
	{
		HTTPStreamerSessionSmoothStreamer session = transcoderSession(false);

		// Without the audio-only destination, the source audio passed through (128000) is chosen
		// over the transcoded 96000, and it heads the order.
		assertEquals(128000, ((HTTPStreamerSmoothStreamerTranscoderVODIndex)session.getTranscoderVODIndex()).audioBitrate);
		assertEquals("128000", session.getTranscoderVODIndexDestinationsOrder().get(0));
	}
}
