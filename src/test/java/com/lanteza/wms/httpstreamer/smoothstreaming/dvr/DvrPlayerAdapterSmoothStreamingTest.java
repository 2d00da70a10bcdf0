/*
 * Each test builds DVR stores with newStore, which registers a Manager under DVR_ID, then calls
 * the adapter's playlist or fragment methods with the live application context from setUp.
 * Playlists are checked by counting lines. Fragments are checked byte for byte against the store's
 * chunk at the expected index. The multibitrate tests first get an alignment from
 * DvrMbrAlignmentManager over the stores, with the bitrates 300000 and 600000 given in the same
 * order as the stores.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.StandInHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * DVR manifests and fragments as the Smooth Streaming adapter asks them of its DVR player adapter.
 * The manifest's text and numbers go through hidden format strings and come out empty: only its
 * line breaks are left, so the tests count lines (one per track header, quality level and chunk).
 */
public class DvrPlayerAdapterSmoothStreamingTest
{
	/**
	 * Used both when newStore registers each manager and in the session info of the multibitrate
	 * test.
	 */
	private static final String DVR_ID = "dvr";

	private ApplicationInstance appInstance;
	private HTTPStreamerApplicationContextSmoothStreamer appContext;
	/**
	 * JUnit creates a new test instance for every test, so no adapter state carries over between
	 * tests.
	 */
	private DvrPlayerAdapterSmoothStreaming adapter = new DvrPlayerAdapterSmoothStreaming();

	// the DVR manager of one stream: one store version, one chunk enough for a playlist (no read-ahead)
	static class Manager implements IDvrStreamManager
	{
		/**
		 * Set by newStore after construction, because the store's constructor needs the manager
		 * first.
		 */
		DvrStreamStoreBase store;

		public String getCurrentStreamVersion()
		{
			return "0";
		}

		public IDvrStreamStore getStreamStore(String streamVersion)
		{
			return store;
		}

		public int getMinimumAvailableChunks()
		{
			return 1;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		appInstance = new StandInHost(".").getLiveAppInstance();
		appContext = (HTTPStreamerApplicationContextSmoothStreamer)appInstance.getHTTPStreamerApplicationContext("", true);
	}

	// three 2-s chunks of each given type (8 audio, 9 video) and the codecs in use from time 0
	private DvrStreamStoreBase newStore(String streamName, int... types)
	{
		Manager manager = new Manager();
		DvrStreamStoreBase store = new DvrStreamStoreBase(manager, streamName);
		// Closes the loop, so that getStreamStore hands back the same store the test fills.
		manager.store = store;
		for (int type : types)
		{
			for (int i = 0; i < 3; i++)
			{
				byte[] bytes = new byte[500];
				// The fill byte is type * 10 + i, so every chunk has its own content. For example,
				// video (9) chunk 1 is all 91 and audio (8) chunk 2 is all 82, which lets the byte
				// comparisons tell which chunk came back.
				Arrays.fill(bytes, (byte)(type * 10 + i));
				// Chunk i spans i * 2000 to (i + 1) * 2000, so chunk 1 runs from 2000 to 4000 and
				// the three chunks end at 6000.
				store.addChunk(type, i * 2000, (i + 1) * 2000, bytes);
			}
		}

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setCodecConfig(new byte[] {1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce});
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(44100);
		audio.setCodecConfig(new byte[] {0x12, 0x10});
		// The codec entry is placed at time 0, so it covers every chunk added above.
		store.addCodecEntry(new DvrManifestCodecEntry(0, video, audio));

		// Registration lets the adapter find this manager by DVR_ID and stream name.
		DvrStreamManagerUtils.putStreamManager(appInstance, DVR_ID, streamName, manager);
		return store;
	}

	private static int countLines(String text)
	{
		// Counts newlines by the length lost when they are removed: "a\nb\n" gives 4 - 2 = 2. Text
		// after the last newline is not counted.
		return text.length() - text.replace("\n", "").length();
	}

	@Test
	public void absolutePlaylistHasOneTimelineLinePerChunkOfEachTrack()
	{
		DvrStreamStoreBase store = newStore("myStream", 9, 8);

		byte[] playlist = adapter.getAbsolutePlaylist(appContext, store, new DvrPlaylistRequest(0, true));

		assertNotNull(playlist);
		// header + stream attributes, then per track: index, quality level, 3 chunks, closing
		assertEquals(2 + 2 * (1 + 1 + 3 + 1), countLines(new String(playlist)));
	}

	@Test
	public void absolutePlaylistOfStoreWithoutVideoIsNull()
	{
		// With audio chunks only and no video, the adapter returns null instead of a playlist.
		DvrStreamStoreBase store = newStore("audioOnly", 8);

		assertNull(adapter.getAbsolutePlaylist(appContext, store, new DvrPlaylistRequest(0, true)));
	}

	@Test
	public void multibitratePlaylistHasQualityLevelPerStore()
	{
		DvrStreamStoreBase storeLow = newStore("mbrLow", 9, 8);
		DvrStreamStoreBase storeHigh = newStore("mbrHigh", 9, 8);
		SmoothStreamingLivePlaylist livePlaylist = new SmoothStreamingLivePlaylist();
		SmoothStreamingLivePlaylistEntry entryLow = new SmoothStreamingLivePlaylistEntry();
		entryLow.setStreamName("mbrLow");
		// The playlist keys are the bitrates as strings, and they match the bitrate list passed to
		// the alignment below.
		livePlaylist.put("300000", entryLow);
		SmoothStreamingLivePlaylistEntry entryHigh = new SmoothStreamingLivePlaylistEntry();
		entryHigh.setStreamName("mbrHigh");
		livePlaylist.put("600000", entryHigh);
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>(Arrays.asList(storeLow, storeHigh));
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, Arrays.asList(300000L, 600000L), stores);
		DvrPlaylistRequest request = new DvrPlaylistRequest(0, true);
		// The session info carries the alignment's id along with the request.
		DvrSessionInfo sessionInfo = new DvrSessionInfo(appInstance, DVR_ID, null, request, alignment.getId());

		String playlist = adapter.getMultibitratePlaylist(appContext, null, appInstance, sessionInfo, "mbr.smil", true, livePlaylist, request, alignment);

		// stream attributes; audio: index, quality level, 3 chunks, closing;
		// video: header, a quality level per store, 3 chunks, closing
		assertEquals(1 + (1 + 1 + 3 + 1) + (1 + 2 + 3 + 1), countLines(playlist));
	}

	@Test
	public void fragmentByTimeIsTheChunkStartingThen()
	{
		DvrStreamStoreBase store = newStore("myStream", 9, 8);

		// Time 2000 on track 9 is the start of chunk 1, so that chunk's bytes (all 91) come back.
		PacketFragmentList fragments = adapter.getDvrSmoothStreamingFragmentsByTime(appContext, store, 9, 2000, false);

		assertArrayEquals(store.getDvrChunkByIndex(9, 1).getBytes(), fragments.toByteArray());
		// 7000 lies past the end of the last chunk at 6000, so there is no fragment.
		assertNull(adapter.getDvrSmoothStreamingFragmentsByTime(appContext, store, 9, 7000, false));
	}

	@Test
	public void fragmentByIndexFollowsTheAlignment()
	{
		DvrStreamStoreBase storeA = newStore("alignA", 9, 8);
		DvrStreamStoreBase storeB = newStore("alignB", 9, 8);
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>(Arrays.asList(storeA, storeB));
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, Arrays.asList(300000L, 600000L), stores);
		// storeB started one chunk later: its chunk i is playlist chunk i + 1, 2 s later on the playlist
		DvrPlaylistAlignmentEntry entryB = alignment.get("alignB");
		entryB.indexOffset = 1;
		entryB.delta = 2000;

		// With delta 2000, playlist time 2000 is storeB's own time 0. The asserts expect playlist
		// index 1, and fetching by that index takes off indexOffset 1 to reach storeB chunk 0.
		long index = adapter.timeToPlaylistIndex(appContext, storeB, 9, 2000, alignment);
		PacketFragmentList fragments = adapter.getDvrSmoothStreamingFragmentsByIndex(appContext, storeB, 9, index, alignment, false);

		assertEquals(1, index);
		assertArrayEquals(storeB.getDvrChunkByIndex(9, 0).getBytes(), fragments.toByteArray());
	}
}
