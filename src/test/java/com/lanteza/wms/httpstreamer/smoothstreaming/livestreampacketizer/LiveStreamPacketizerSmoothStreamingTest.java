/*
 * Tests that LiveStreamPacketizerSmoothStreaming turns FLV-form packets into Smooth Streaming
 * fragments, driving it through a StandInHost as the host would. setUp builds the stream, gets the
 * packetizer from the live application's stream map and starts it. The helpers send the AVC and
 * AAC config, build video tag bodies, and feed interleaved video and audio in timecode order. The
 * box helpers walk the ISO BMFF boxes in the fragment bytes. The fields nalLenSize,
 * videoBytesBefore28s and audioPayloads are shared with the helpers: nalLenSize must be set before
 * sendConfig, and the other two add up over every feed call.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterReceiver;
import com.lanteza.wms.server.StandInHost;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the packetizer as the host does: created through the live application's stream map, started, and fed
 * FLV-form packets (H.264 at 25 fps with a key frame every 2 s, AAC at 44.1 kHz).
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	private static final String STREAM = "myStream";
	/**
	 * Fragment times and durations are in these 100 ns units, so the fragment at 2 s starts at
	 * 2000 * SL = 20,000,000.
	 */
	private static final long SL = 10000L; // ms -> 100 ns
	// baseline SPS, 640x368 cropped to 640x360
	private static final byte[] SPS = {0x67, 66, 0, 30, -12, 5, 1, 127, -54, -128};

	private StandInHost host;
	private MediaStream stream;
	private LiveStreamPacketizerSmoothStreaming packetizer;
	/**
	 * Byte width of the length field in front of each NAL unit: sendConfig writes it into the avcC
	 * record and videoData uses it, so the two must agree.
	 */
	private int nalLenSize = 4;
	/**
	 * Length field plus NAL bytes of every frame timed before 28 s, which is exactly the 14 closed
	 * 2 s fragments; the bitrate check rebuilds its expected value from this.
	 */
	private long videoBytesBefore28s = 0;
	/**
	 * Raw AAC payloads in the order sent; index i has timecode round(i * 1024000 / 44100) ms only
	 * when feeding starts at 0, as the bitrate check assumes.
	 */
	private List<byte[]> audioPayloads = new ArrayList<byte[]>();

	@Before
	public void setUp() throws Exception
	{
		host = new StandInHost(System.getProperty("java.io.tmpdir"));
		stream = newStream(host);
		// The cast is needed because the stream map hands back the packetizer under a more general
		// type. startStream must come before any handlePacket.
		packetizer = (LiveStreamPacketizerSmoothStreaming)host.getLiveAppInstance().getStreams().getLiveStreamPacketizer(STREAM, StandInHost.PACKETIZER, true);
		packetizer.startStream(stream);
	}

	private static MediaStream newStream(StandInHost host)
	{
		MediaStream stream = new MediaStream();
		stream.init(host.getLiveAppInstance().getStreams(), -1, new WMSProperties());
		stream.setName(STREAM, null, MediaStream.BASE_STREAM_EXT, null, 0, -1, 1);
		// Tags the stream with the same packetizer name used for the lookup in setUp.
		stream.setLiveStreamPacketizer(StandInHost.PACKETIZER);
		return stream;
	}

	private void sendConfig()
	{
		// The avcC record: the low two bits of the fifth byte hold the NAL length size minus one,
		// so nalLenSize 4 gives 0xFF and 2 gives 0xFD. 0xE1 says one SPS follows, and its length
		// comes next in two bytes.
		byte[] avcC = new byte[]{1, 66, 0, 30, (byte)(0xFC | (nalLenSize - 1)), (byte)0xE1, 0, (byte)SPS.length};
		// The 0x17 prefix marks a key frame with codec 7 (AVC), and packet type 0 marks a sequence
		// header with CTS 0. One 4-byte PPS is appended after the SPS.
		avcC = concat(concat(concat(new byte[]{0x17, 0, 0, 0, 0}, avcC), SPS), new byte[]{1, 0, 4, 0x68, -50, 0x38, -128});
		packetizer.handlePacket(stream, new AMFPacket(9, 0, avcC));
		// 0xAF with packet type 0 is an AAC sequence header. Its AudioSpecificConfig bytes 0x12
		// 0x10 encode AAC LC, frequency index 4 (44100 Hz) and 2 channels, which the media info
		// asserts check.
		packetizer.handlePacket(stream, new AMFPacket(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	// FLV video tag body: frame type/codec, AVC packet type 1, CTS (ms), one NAL unit of nalSize bytes
	private byte[] videoData(int frameType, int cts, int nalSize, int seed)
	{
		// Layout: a 5-byte tag header, then a nalLenSize-byte length field, then the NAL bytes.
		byte[] data = new byte[5 + nalLenSize + nalSize];
		data[0] = (byte)((frameType << 4) | 7);
		data[1] = 1;
		// The CTS is a 24-bit field in bytes 2 to 4, but only its low byte is written; that is
		// enough for the 0, 40 and 80 ms used here.
		data[4] = (byte)cts;
		BufferUtils.intToByteArray(nalSize, data, 5, nalLenSize);
		// The fill depends on the seed and the position, so each frame's payload can be told apart
		// and rebuilt exactly by the fragment byte check.
		for(int i = 5 + nalLenSize; i < data.length; i++)
			data[i] = (byte)(seed + i);
		return data;
	}

	private void sendVideo(long tc, int frameType, int cts, int nalSize)
	{
		// The timecode is also the fill seed, which lets a test rebuild a frame from its timecode
		// alone.
		packetizer.handlePacket(stream, new AMFPacket(9, tc, videoData(frameType, cts, nalSize, (int)tc)));
	}

	// video every 40 ms (key frame every keyIntervalMs) and audio every 1024/44100 s with timecodes in [fromMs, toMs)
	private void feed(long fromMs, long toMs, int keyIntervalMs)
	{
		// The index of the first 40 ms video frame at or after fromMs, rounded up; for example,
		// 10000 gives 250, which is 10000 ms.
		long v = (fromMs + 39) / 40;
		// The index of the first AAC frame whose time is at or after fromMs. For 10000:
		// ceil(441000000 / 1024000) = 431, which lands at 10008 ms.
		long a = (fromMs * 44100 + 1024000 - 1) / 1024000;
		while (true)
		{
			long vtc = v * 40;
			long atc = Math.round(a * 1024000.0 / 44100.0);
			// Each branch below only runs while its own stream is still below toMs, so neither
			// stream ever sends a timecode at or past toMs.
			if (vtc >= toMs && atc >= toMs)
				break;
			// Packets go out in timecode order, with video first on a tie.
			if (vtc <= atc)
			{
				boolean key = vtc % keyIntervalMs == 0;
				// Key frames are 4000 to 4012 bytes and other frames 800 to 848, varying by index.
				int nalSize = key ? 4000 + (int)(v % 13) : 800 + (int)(v % 17) * 3;
				// Composition offsets cycle through 0, 40 and 80 ms by frame index.
				sendVideo(vtc, key ? 1 : 2, (int)(v % 3) * 40, nalSize);
				if (vtc < 28000)
					videoBytesBefore28s += nalLenSize + nalSize;
				v++;
			}
			else
			{
				byte[] payload = new byte[300 + (int)(a % 5)];
				payload[0] = (byte)a;
				audioPayloads.add(payload);
				// 0xAF with packet type 1 is a raw AAC frame.
				packetizer.handlePacket(stream, new AMFPacket(8, atc, concat(new byte[]{(byte)0xAF, 1}, payload)));
				a++;
			}
		}
	}

	// offset of the first box of the type among the boxes in [from, to), -1 when none
	private static int findBox(byte[] b, int from, int to, String type)
	{
		// Each box starts with a 4-byte big-endian size that includes its 8-byte header, followed
		// by a 4-character type. The walk stops once fewer than 8 bytes are left.
		for(int pos = from; pos + 8 <= to; pos += BufferUtils.byteArrayToInt(b, pos, 4))
		{
			if (new String(b, pos + 4, 4).equals(type))
				return pos;
		}
		return -1;
	}

	private static int boxEnd(byte[] b, int box)
	{
		return box + BufferUtils.byteArrayToInt(b, box, 4);
	}

	@Test
	public void publishedPacketsBecomeTwoSecondFragments()
	{
		sendConfig();
		feed(0, 10000, 2000);
		assertFalse(packetizer.testPlaylistDuration(20000));
		feed(10000, 30000, 2000);
		assertTrue(packetizer.testPlaylistDuration(20000));

		// video: one fragment per 2-second GOP; the last GOP is still open
		List<long[]> video = packetizer.videoFragments.getTimeInfo(0, Long.MAX_VALUE, 1);
		// Key frames fall at 0, 2000 … 28000 ms, which is 15 of them. The GOP from 28000 has no
		// following key frame to close it, so 14 fragments are closed.
		assertEquals(14, video.size());
		for(int i = 0; i < video.size(); i++)
			assertArrayEquals(new long[]{i * 2000 * SL, (i + 1) * 2000 * SL}, video.get(i));

		// audio: back to back fragments of about 2 s
		List<long[]> audio = packetizer.audioFragments.getTimeInfo(0, Long.MAX_VALUE, 1);
		assertEquals(0, audio.get(0)[0]);
		for(int i = 0; i < audio.size(); i++)
		{
			long dur = audio.get(i)[1] - audio.get(i)[0];
			// An audio fragment ends on a frame boundary, and one AAC frame is about 23.2 ms, so
			// it runs at most one frame past 2 s.
			assertTrue(dur >= 2000 * SL && dur < 2024 * SL);
			if (i > 0)
				assertEquals(audio.get(i - 1)[1], audio.get(i)[0]);
		}

		// media info from the codec config packets
		assertEquals(640, packetizer.videoFragments.getMediaInfoVideo().getVideoWidth());
		assertEquals(360, packetizer.videoFragments.getMediaInfoVideo().getVideoHeight());
		assertEquals(44100, packetizer.audioFragments.getMediaInfoAudio().getAudioSamplingRate());
		assertEquals(2, packetizer.audioFragments.getMediaInfoAudio().getAudioChannels());

		// bitrates: the bytes fragmented over the time fragmented
		assertEquals((int)(videoBytesBefore28s * 8 * 1000 / 28000), packetizer.getVideoBitrate());
		long audioStop = audio.get(audio.size() - 1)[1];
		long audioBytes = 0;
		for(int i = 0; i < audioPayloads.size() && Math.round(i * 1024000.0 / 44100.0) * SL < audioStop; i++)
			audioBytes += audioPayloads.get(i).length;
		// audioStop is in 100 ns units, so bits are scaled by 10,000,000 to get bits per second.
		assertEquals((int)(audioBytes * 8 * 10000000L / audioStop), packetizer.getAudioBitrate());

		// the manifest's video samples come from the same window
		String[] samples = packetizer.getXMLSamplesVideo().split("\n");
		assertTrue(samples.length >= 4);
		String last = samples[samples.length - 1];
		// The last sample line names the start of the last closed fragment (26 s) and ends with
		// its 2 s duration.
		assertTrue(last.contains(String.valueOf(26000 * SL)) && last.endsWith(String.valueOf(2000 * SL)));

		// fragment bytes: moof (mfhd, traf with tfhd, trun, sdtp, uuid) then an mdat with exactly the samples
		byte[] frag = packetizer.getVideoPacket(2000 * SL, false).toByteArray();
		int moofEnd = boxEnd(frag, 0);
		assertEquals(0, findBox(frag, 0, moofEnd, "moof"));
		int mfhd = findBox(frag, 8, moofEnd, "mfhd");
		// The sequence number sits after the 8-byte header and 4-byte version/flags; the second
		// fragment carries 2.
		assertEquals(2, BufferUtils.byteArrayToInt(frag, mfhd + 12, 4));
		int traf = findBox(frag, 8, moofEnd, "traf");
		int trun = findBox(frag, traf + 8, boxEnd(frag, traf), "trun");
		assertTrue(findBox(frag, traf + 8, boxEnd(frag, traf), "sdtp") > 0);
		int uuid = findBox(frag, traf + 8, boxEnd(frag, traf), "uuid");
		// The values sit after the 8-byte header, the 16-byte extended type and the 4-byte
		// version/flags. For this fragment, starting at 2 s and lasting 2 s, both equal
		// 20,000,000.
		assertEquals(2000 * SL, BufferUtils.byteArrayToLong(frag, uuid + 28, 8));
		assertEquals(2000 * SL, BufferUtils.byteArrayToLong(frag, uuid + 36, 8));
		assertEquals(moofEnd, findBox(frag, moofEnd, frag.length, "mdat"));
		assertEquals(frag.length, boxEnd(frag, moofEnd));
		// The trun data offset (after its header, flags and sample count) is counted from the
		// start of moof and points just past the 8-byte mdat header.
		assertEquals(moofEnd + 8, BufferUtils.byteArrayToInt(frag, trun + 16, 4));

		int count = BufferUtils.byteArrayToInt(frag, trun + 12, 4);
		// 2 s of 40 ms frames gives 50 samples.
		assertEquals(50, count);
		int mdatPos = moofEnd + 8;
		for(int i = 0; i < count; i++)
		{
			long tc = 2000 + i * 40;
			// trun entries begin after the 4-byte data offset and are 16 bytes each: duration,
			// size, flags, then composition offset.
			int entry = trun + 20 + i * 16;
			byte[] expected = videoData(i == 0 ? 1 : 2, 0, i == 0 ? 4000 + (int)(tc / 40 % 13) : 800 + (int)(tc / 40 % 17) * 3, (int)tc);
			// The sample is the length field plus the NAL; the 5-byte FLV header, which holds the
			// CTS, is not part of it. That is why the rebuild can pass CTS 0.
			int size = expected.length - 5;
			assertEquals(40 * SL, BufferUtils.byteArrayToInt(frag, entry, 4));
			assertEquals(size, BufferUtils.byteArrayToInt(frag, entry + 4, 4));
			// 0x02000000 marks a sample that depends on no other (the key frame). 0x01010000 marks
			// one that depends on others and is not a sync sample.
			assertEquals(i == 0 ? 0x02000000 : 0x01010000, BufferUtils.byteArrayToInt(frag, entry + 8, 4));
			// The CTS, cycling 0, 40, 80 ms by frame index, becomes the composition offset in 100
			// ns units.
			assertEquals((tc / 40 % 3) * 40 * SL, BufferUtils.byteArrayToInt(frag, entry + 12, 4));
			for(int j = 0; j < size; j++)
				assertEquals(expected[5 + j], frag[mdatPos + j]);
			mdatPos += size;
		}
		assertEquals(frag.length, mdatPos);

		// the header alone: moof without the mdat header
		PacketFragmentList header = packetizer.getVideoPacket(2000 * SL, true);
		// The header size equals moofEnd, so the mdat's own 8-byte header belongs to the full
		// packet only.
		assertEquals(moofEnd, header.size());
	}

	@Test
	public void trimKeepsTheBufferWindowAndResetEmptiesIt()
	{
		// The target of 10000 is in ms, while getDuration answers in 100 ns units.
		packetizer.videoFragments.setSmoothBufferTargetDuration(10000);
		packetizer.audioFragments.setSmoothBufferTargetDuration(10000);
		sendConfig();
		feed(0, 30000, 2000);

		// more than the 4 fragments kept while the rest still covers 10 s
		List<long[]> video = packetizer.videoFragments.getTimeInfo(0, Long.MAX_VALUE, 1);
		// Of the 14 closed fragments, the five from 18 s make exactly 10 s. Dropping the 18 s
		// fragment as well would leave only 8 s.
		assertEquals(5, video.size());
		assertEquals(18000 * SL, video.get(0)[0]);
		assertEquals(10000 * SL, packetizer.videoFragments.getDuration());
		// The fragment at 16 s was trimmed away, so it is no longer found.
		assertNull(packetizer.getVideoPacket(16000 * SL, false));
		assertTrue(packetizer.audioFragments.getDuration() >= 10000 * SL);

		packetizer.resetStream(stream);
		assertEquals(0, packetizer.videoFragments.size());
		assertEquals(0, packetizer.audioFragments.size());
		assertNull(packetizer.getVideoPacket(26000 * SL, false));
		assertFalse(packetizer.testPlaylistDuration(1));
	}

	@Test
	public void nothingIsStoredBeforeConfigAndFirstKeyFrame()
	{
		// This key frame comes before the config, so it is not stored.
		sendVideo(0, 1, 0, 100);
		sendConfig();
		// This frame comes after the config but before any key frame, so it is not stored either.
		sendVideo(40, 2, 0, 100);
		sendVideo(80, 1, 0, 200);
		sendVideo(120, 2, 0, 300);
		sendVideo(2080, 1, 0, 400);

		List<long[]> video = packetizer.videoFragments.getTimeInfo(0, Long.MAX_VALUE, 1);
		assertEquals(1, video.size());
		// The first stored key frame, at 80 ms, starts the fragment, and the key frame at 2080
		// closes it.
		assertArrayEquals(new long[]{80 * SL, 2080 * SL}, video.get(0));
		// The full packet minus the header is the 8-byte mdat header plus the frames of 200 and
		// 300 bytes, each with a 4-byte length; the 100-byte frames at 0 and 40 ms are absent.
		assertEquals(8 + 4 + 200 + 4 + 300, packetizer.getVideoPacket(80 * SL, false).size() - packetizer.getVideoPacket(80 * SL, true).size());
	}

	@Test
	public void shortNALLengthsAreMadeFourBytes()
	{
		// Set before sendConfig so the avcC record and the frames both use 2-byte lengths.
		nalLenSize = 2;
		sendConfig();
		sendVideo(0, 1, 0, 100);
		sendVideo(2000, 1, 0, 100);

		byte[] frag = packetizer.getVideoPacket(0, false).toByteArray();
		int mdat = boxEnd(frag, 0);
		// The mdat holds 8 header bytes, a 4-byte length field and the 100 NAL bytes: the 2-byte
		// input length was widened.
		assertEquals(8 + 4 + 100, BufferUtils.byteArrayToInt(frag, mdat, 4));
		assertEquals(100, BufferUtils.byteArrayToInt(frag, mdat + 8, 4));
	}

	@Test
	public void minimumVideoFragmentDurationSkipsKeyFrames()
	{
		packetizer.smoothMinimumVideoFragmentDuration = 2000;
		sendConfig();
		feed(0, 6100, 1000);

		List<long[]> video = packetizer.videoFragments.getTimeInfo(0, Long.MAX_VALUE, 1);
		// Key frames come every 1 s, but a fragment closes only at a key frame at least 2 s after
		// its start. The fragments are [0,2], [2,4] and [4,6] s, with the one from 6 s still open.
		assertEquals(3, video.size());
		assertArrayEquals(new long[]{2000 * SL, 4000 * SL}, video.get(1));
	}

	@Test
	public void alignedAudioEndsAtVideoFragmentStarts()
	{
		packetizer.alignAudioWithVideo = true;
		sendConfig();
		feed(0, 9100, 3000);

		// each audio fragment ends at the first audio packet at or after a video fragment start
		List<long[]> audio = packetizer.audioFragments.getTimeInfo(0, Long.MAX_VALUE, 1);
		// Video fragments close at 3, 6 and 9 s. For 3 s, the first audio frame at or after it is
		// frame 130 at 3019 ms, inside the 24 ms bound.
		assertEquals(3, audio.size());
		for(int i = 0; i < audio.size(); i++)
		{
			long videoStart = (i + 1) * 3000 * SL;
			assertTrue(audio.get(i)[1] >= videoStart && audio.get(i)[1] < videoStart + 24 * SL);
		}
	}

	@Test
	public void sortTimeHoldsPacketsAndPassesThemOnInTimecodeOrder()
	{
		packetizer.packetSortTime = 500;
		SmoothStreamingPacketHandler handler = packetizer.packetHandler;
		// The config is sent straight through the handler: 0xFF (-1) selects 4-byte lengths, and
		// no PPS list follows the SPS.
		handler.handlePacket(0, stream, new AMFPacket(9, 0, concat(new byte[]{0x17, 0, 0, 0, 0, 1, 66, 0, 30, -1, -31, 0, (byte)SPS.length}, SPS)));
		// Rows are timecode, frame type and NAL size; the frame at 80 ms arrives before the one at
		// 40 ms.
		long[][] sent = {{0, 1, 100}, {80, 2, 300}, {40, 2, 200}, {2000, 1, 100}, {2040, 2, 100}};
		for(int i = 0; i < sent.length; i++)
			handler.handlePacket(i * 100, stream, new AMFPacket(9, sent[i][0], videoData((int)sent[i][1], 0, (int)sent[i][2], 0)));
		// The clock values passed were 0 to 400, all under the 500 sort time, so every packet is
		// still held.
		assertEquals(0, packetizer.videoFragments.size());

		// At clock 1000 the held packets pass on. The key frame at 2000 closes the first fragment,
		// and 2080 goes on after it.
		handler.handlePacket(1000, stream, new AMFPacket(9, 2080, videoData(2, 0, 100, 0)));
		byte[] header = packetizer.getVideoPacket(0, true).toByteArray();
		int trun = findBox(header, findBox(header, 8, header.length, "traf") + 8, header.length, "trun");
		// The sample sizes are 104, 204 and 304, meaning frames of 100, 200 and 300 bytes in
		// timecode order, despite the out-of-order arrival.
		for(int i = 0; i < 3; i++)
			assertEquals(104 + i * 100, BufferUtils.byteArrayToInt(header, trun + 24 + i * 16, 4));
	}

	@Test
	public void keyFrameAlignmentToleranceFindsANearbyFragment()
	{
		sendConfig();
		// Fragments at 0 and 2 s are closed, and the one from 4 s stays open.
		feed(0, 4100, 2000);

		assertNotNull(packetizer.getVideoPacket(2000 * SL, false));
		assertNull(packetizer.getVideoPacket(2100 * SL, false));
		// 2100 is 100 ms off the fragment start, which is inside a tolerance of 150 but outside
		// one of 50, so the tolerance is in ms.
		assertEquals(packetizer.getVideoPacket(2000 * SL, false), packetizer.getVideoPacket(2100 * SL, false, 150));
		assertNull(packetizer.getVideoPacket(2100 * SL, false, 50));
	}

	// a packet or a repeated end for a fragment that has already ended is kept as a repeater item, and the next fragment goes on
	@Test
	public void repeaterItemsAfterTheFragmentEndedAreKept()
	{
		packetizer.startFragmentVideo(0);
		packetizer.endFragmentVideo(0, 2000 * SL);
		packetizer.addFragmentVideoMediaPacket(0, new SmoothStreamingMediaPacket());
		packetizer.endFragmentVideo(0, 2000 * SL);
		packetizer.startFragmentVideo(2000 * SL);

		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(items, -1);
		// Five calls give five items, including the packet and the repeated end that come after
		// the fragment ended, and a last sequence of 5.
		assertEquals(5, items.size());
		assertEquals(5, packetizer.getRepeaterLastSeqence());
	}

	@Test
	public void repeaterItemsRebuildTheFragmentsOnTheEdge() throws Exception
	{
		sendConfig();
		// This closes six video fragments, with the one from 12 s still open.
		feed(0, 12100, 2000);

		StandInHost edgeHost = new StandInHost(System.getProperty("java.io.tmpdir"));
		MediaStream edgeStream = newStream(edgeHost);
		SmoothStreamerLiveRepeaterReceiver receiver = new SmoothStreamerLiveRepeaterReceiver();
		receiver.init(edgeStream);

		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(items, -1);
		// Video and audio items go into one list, video first.
		packetizer.getRepeaterAudioItems(items, -1);
		for(SmoothStreamingRepeaterHolder item : items)
		{
			// the repeater transport: header followed by data
			SmoothStreamingRepeaterHolderSerialized s = item.serialize();
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			wire.write(s.header, s.hoffset, s.hlen);
			if (s.data != null)
				wire.write(s.data, s.doffset, s.dlen);
			byte[] buf = wire.toByteArray();
			// Each item, audio included, is passed to addVideoData as one buffer: the serialized
			// header followed by the data, if any.
			receiver.addVideoData(buf, 0, buf.length, buf.length, s.timecode);
		}

		// The lookup passes false and finds the packetizer the receiver fed.
		LiveStreamPacketizerSmoothStreaming edge = (LiveStreamPacketizerSmoothStreaming)edgeHost.getLiveAppInstance().getStreams().getLiveStreamPacketizer(STREAM, StandInHost.PACKETIZER, false);
		assertTrue(edge.isRepeaterEdge());
		assertEquals(packetizer.videoFragments.size(), edge.videoFragments.size());
		assertEquals(packetizer.audioFragments.size(), edge.audioFragments.size());
		for(long[] t : packetizer.videoFragments.getTimeInfo(0, Long.MAX_VALUE, 1))
			assertArrayEquals(packetizer.getVideoPacket(t[0], false).toByteArray(), edge.getVideoPacket(t[0], false).toByteArray());
		for(long[] t : packetizer.audioFragments.getTimeInfo(0, Long.MAX_VALUE, 1))
			assertArrayEquals(packetizer.getAudioPacket(t[0], false).toByteArray(), edge.getAudioPacket(t[0], false).toByteArray());
		assertEquals(packetizer.getVideoBitrate(), edge.getVideoBitrate());
		assertEquals(packetizer.getXMLISMC(), edge.getXMLISMC());
	}
}
