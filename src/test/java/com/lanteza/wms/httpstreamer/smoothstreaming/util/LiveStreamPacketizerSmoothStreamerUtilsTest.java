/*
 * Tests the parsing of a live SMIL playlist: the file is written into a temporary folder that
 * becomes the StandInHost root, then read through the live application's streamer context. The
 * first test checks the audio entry, one entry per distinct video bitrate, indexes and bitrate
 * remapping. The second checks that a missing file gives null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.server.StandInHost;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A live playlist read from the live application's SMIL file, as the adapter reads it for a manifest.
 */
public class LiveStreamPacketizerSmoothStreamerUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parseLivePlaylistGivesAudioAndOneEntryPerVideoBitrate() throws Exception
	{
		FileWriter smil = new FileWriter(new File(folder.getRoot(), "live.smil"));
		// One audio and three videos; two videos share system-bitrate 300000, and only "low"
		// carries a video-bitrate.
		smil.write("<smil><body><switch><audio src=\"high\" system-bitrate=\"64000\"/><video src=\"low\" system-bitrate=\"300000\" video-bitrate=\"250000\"/>"
			+ "<video src=\"high\" system-bitrate=\"900000\"/><video src=\"other\" system-bitrate=\"300000\"/></switch></body></smil>");
		smil.close();
		StandInHost host = new StandInHost(folder.getRoot().getPath());
		IHTTPStreamerApplicationContext appCtx = host.getLiveAppInstance().getHTTPStreamerApplicationContext("", true);

		SmoothStreamingLivePlaylist playlist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, "live.smil", "smil", null);

		// The audio's src and system-bitrate come back as strings.
		assertEquals("high", playlist.getAudioStreamName());
		assertEquals("64000", playlist.getAudioBitrate());
		// Bitrates keep file order. The second video at 300000 ("other") gets no entry of its own.
		assertEquals(Arrays.asList("300000", "900000"), playlist.getBitrates());
		SmoothStreamingLivePlaylistEntry low = playlist.get("300000");
		SmoothStreamingLivePlaylistEntry high = playlist.get("900000");
		assertEquals("low", low.getStreamName());
		// The entry's video bitrate is taken from the video-bitrate attribute, not the 300000
		// system-bitrate.
		assertEquals(250000, low.getEntryBitrateVideo());
		assertEquals(0, low.getIndex());
		assertEquals(1, high.getIndex());
		assertSame(high, playlist.get(1));
		// "high" is used by both the audio and a video, yet it appears once; "other" is absent.
		assertEquals(Arrays.asList("high", "low"), playlist.getStreamNames());

		Map<String, String> bitrates = new HashMap<String, String>();
		bitrates.put("300000", "310000");
		bitrates.put("900000", "950000");
		// The map goes from old bitrate to new bitrate.
		playlist.remapBitrates(bitrates);

		assertEquals(Arrays.asList("310000", "950000"), playlist.getBitrates());
		// The same entry is now keyed by the new bitrate, the old key is gone, and its index is
		// unchanged.
		assertSame(low, playlist.get("310000"));
		assertNull(playlist.get("300000"));
		assertSame(low, playlist.get(0));
	}

	@Test
	public void parseLivePlaylistOfMissingFileGivesNone() throws Exception
	{
		// The host is rooted at the empty folder, so none.smil does not exist and parsing gives
		// null.
		StandInHost host = new StandInHost(folder.getRoot().getPath());
		assertNull(LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(host.getLiveAppInstance().getHTTPStreamerApplicationContext("", true), "none.smil", "smil", null));
	}
}
