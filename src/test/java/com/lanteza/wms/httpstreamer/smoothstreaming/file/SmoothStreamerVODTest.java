/*
 * Each test writes MP4 files into a temporary folder with mp4parser's DefaultMp4Builder and then
 * asks the session built in setUp for their index. getIndex passes in the session's own play
 * start, duration, seek and transcode settings. Manifest lines are matched as runs of concatenated
 * values. Fragments are parsed back into moof, trun and mdat and compared sample by sample with
 * the bytes each SynthTrack kept. One test serves two renditions through a SMIL switch, and one
 * asks for a file that does not exist.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.server.StandInHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.MovieFragmentBox;
import org.mp4parser.boxes.iso14496.part12.TrackRunBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;

/**
 * VOD through the stand-in host's MP4 reader: the index the adapter gets from HTTPStreamerSessionSmoothStreamer.getIndex,
 * its manifest text and its fragments, for an MP4 file written here from synthetic H.264 (25 fps, key frame every 2 s,
 * 80 ms composition offset on non-key frames) and AAC (48 kHz, 1024 samples a frame) samples.
 */
public class SmoothStreamerVODTest
{
	/**
	 * SPS and PPS go into the avcC box, and the expected CodecPrivateData is built from them as
	 * start code + SPS + start code + PPS.
	 */
	private static final byte[] SPS = {0x67, 66, 0, 30, 1, 2, 3};
	private static final byte[] PPS = {0x68, 4, 5};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IHTTPStreamerApplicationContext appCtx;
	private HTTPStreamerSessionSmoothStreamer session;

	@Before
	public void setUp() throws Exception
	{
		// The host is rooted at the temporary folder, so the files written there are found by
		// their plain names.
		StandInHost host = new StandInHost(folder.getRoot().getPath());
		appCtx = host.getFileAppInstance().getHTTPStreamerApplicationContext("", true);
		session = (HTTPStreamerSessionSmoothStreamer)((HTTPStreamerAdapterSmoothStreamer)host.getAdapter()).createHTTPSessionInstance();
		session.setSessionId("1");
		session.setHTTPStreamerApplicationContext(appCtx);
	}

	private IHTTPStreamerSmoothStreamerIndex getIndex(String streamExt, String name)
	{
		return session.getIndex(session, appCtx, streamExt, name, session.getPlayStart(), session.getPlayDuration(), session.getPlaySeek(), session.getVODTranscodeNGRP());
	}

	/**
	 * An in-memory track for DefaultMp4Builder. It keeps each sample's raw bytes in data so
	 * fragments can be checked later, and writeMP4 fills sync and ctts.
	 */
	static class SynthTrack extends AbstractTrack
	{
		SampleEntry entry;
		TrackMetaData meta = new TrackMetaData();
		List<Sample> samples = new ArrayList<Sample>();
		List<byte[]> data = new ArrayList<byte[]>();
		List<CompositionTimeToSample.Entry> ctts = new ArrayList<CompositionTimeToSample.Entry>();
		long[] durations;
		long[] sync;

		SynthTrack(String handler, SampleEntry entry, long timescale, int count, long duration)
		{
			// AbstractTrack stores the handler string as the track name, and getHandler returns
			// that name, so "vide" and "soun" serve as both.
			super(handler);
			this.entry = entry;
			meta.setTimescale(timescale);
			durations = new long[count];
			// Every sample gets the same duration. For video, 3600 ticks at 90000 is 40 ms (25
			// fps). For audio, 1024 ticks at 48000 is about 21.33 ms.
			Arrays.fill(durations, duration);
		}

		void add(byte[] sample)
		{
			data.add(sample);
			// ByteBuffer.wrap shares the array, so the sample and data hold the same bytes.
			samples.add(new SampleImpl(ByteBuffer.wrap(sample), entry));
		}

		public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }
		public long[] getSampleDurations() { return durations; }
		/**
		 * Sync sample numbers are 1-based, as in the MP4 stss box, which is why writeMP4 stores i
		 * + 1.
		 */
		public long[] getSyncSamples() { return sync; }
		public List<CompositionTimeToSample.Entry> getCompositionTimeEntries() { return ctts; }
		public TrackMetaData getTrackMetaData() { return meta; }
		public String getHandler() { return getName(); }
		public List<Sample> getSamples() { return samples; }
		public void close() {}
	}

	// 10 s of video (keySize bytes per key frame) and audio; returns {video, audio}
	private SynthTrack[] writeMP4(String name, int keySize) throws Exception
	{
		VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
		avc1.setWidth(320);
		avc1.setHeight(240);
		avc1.setDataReferenceIndex(1);
		AvcConfigurationBox avcC = new AvcConfigurationBox();
		avcC.setConfigurationVersion(1);
		avcC.setAvcProfileIndication(66);
		avcC.setAvcLevelIndication(30);
		avcC.setLengthSizeMinusOne(3);
		avcC.setSequenceParameterSets(Collections.singletonList(ByteBuffer.wrap(SPS)));
		avcC.setPictureParameterSets(Collections.singletonList(ByteBuffer.wrap(PPS)));
		avc1.addBox(avcC);
		// 250 samples × 40 ms gives 10 s.
		SynthTrack video = new SynthTrack("vide", avc1, 90000, 250, 3600);
		video.meta.setWidth(320);
		video.meta.setHeight(240);
		// Five key frames, at frames 0, 50, 100, 150 and 200, are stored as 1, 51, 101, 151 and
		// 201.
		video.sync = new long[5];
		for (int i = 0; i < 250; i++)
		{
			// A key frame every 50 frames is one every 2 s at 25 fps.
			boolean key = i % 50 == 0;
			// Key frames are keySize bytes. Other frames are 100 to 112 bytes, depending on i %
			// 13.
			ByteBuffer sample = ByteBuffer.allocate(key ? keySize : 100 + i % 13);
			// The first 4 bytes give the NAL length (capacity - 4), matching lengthSizeMinusOne 3.
			// The byte after them differs between key and non-key frames.
			sample.putInt(sample.capacity() - 4).put((byte)(key ? 0x65 : 0x41));
			while (sample.hasRemaining())
				sample.put((byte)i);
			video.add(sample.array());
			// 7200 ticks at 90 kHz is the 80 ms composition offset, which reappears as 800000 in
			// 100-ns units in the fragment.
			video.ctts.add(new CompositionTimeToSample.Entry(1, key ? 0 : 7200));
			if (key)
				video.sync[i / 50] = i + 1;
		}

		AudioSampleEntry mp4a = new AudioSampleEntry(AudioSampleEntry.TYPE3);
		mp4a.setChannelCount(2);
		mp4a.setSampleRate(48000);
		mp4a.setSampleSize(16);
		mp4a.setDataReferenceIndex(1);
		AudioSpecificConfig asc = new AudioSpecificConfig();
		asc.setOriginalAudioObjectType(2);
		asc.setSamplingFrequencyIndex(3);
		asc.setChannelConfiguration(2);
		DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
		dcd.setObjectTypeIndication(0x40);
		dcd.setStreamType(5);
		dcd.setAudioSpecificInfo(asc);
		SLConfigDescriptor sl = new SLConfigDescriptor();
		sl.setPredefined(2);
		ESDescriptor esd = new ESDescriptor();
		esd.setEsId(2);
		esd.setDecoderConfigDescriptor(dcd);
		esd.setSlConfigDescriptor(sl);
		ESDescriptorBox esds = new ESDescriptorBox();
		esds.setEsDescriptor(esd);
		mp4a.addBox(esds);
		// 468 frames × 1024 / 48000 = 9.984 s.
		SynthTrack audio = new SynthTrack("soun", mp4a, 48000, 468, 1024);
		for (int i = 0; i < 468; i++)
		{
			// Frame sizes range from 50 to 60 bytes, and each frame is filled with its own byte, i
			// + 7.
			byte[] sample = new byte[50 + i % 11];
			Arrays.fill(sample, (byte)(i + 7));
			audio.add(sample);
		}

		Movie movie = new Movie();
		movie.addTrack(video);
		movie.addTrack(audio);
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		// DefaultMp4Builder writes an unfragmented file, so the fragments the tests read are cut
		// by the reader.
		new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		out.close();
		return new SynthTrack[] {video, audio};
	}

	private static long size(SynthTrack track)
	{
		long size = 0;
		for (byte[] sample : track.data)
			size += sample.length;
		return size;
	}

	private static int bitrate(SynthTrack track, double seconds)
	{
		// Total bytes × 8 / seconds, rounded. For example, 100000 bytes over 10 s gives 80000.
		return (int)Math.round(size(track) * 8 / seconds);
	}

	// the moof's trun and the mdat payload of a fragment
	private static Object[] parseFragment(SmoothStreamerFileFragmentList fragment) throws Exception
	{
		byte[] bytes = fragment.fragmentList.toByteArray();
		// A box starts with its size as a big-endian int, so the first 4 bytes are the moof's
		// length.
		int moofSize = ByteBuffer.wrap(bytes).getInt();
		IsoFile moof = new IsoFile(Channels.newChannel(new ByteArrayInputStream(bytes, 0, moofSize)));
		TrackRunBox trun = moof.getBoxes(MovieFragmentBox.class).get(0).getTrackRunBoxes().get(0);
		// The next box's size must equal everything after the moof, so the fragment is exactly
		// moof + mdat.
		assertEquals(bytes.length - moofSize, ByteBuffer.wrap(bytes, moofSize, 4).getInt());
		// Skipping 8 bytes passes over the mdat's size and type to reach the sample data.
		return new Object[] {trun, Arrays.copyOfRange(bytes, moofSize + 8, bytes.length)};
	}

	// checks the trun's sample sizes and the mdat bytes against samples [first, first + count) of the track
	private static TrackRunBox assertFragment(SmoothStreamerFileFragmentList fragment, SynthTrack track, int first, int count) throws Exception
	{
		Object[] parsed = parseFragment(fragment);
		TrackRunBox trun = (TrackRunBox)parsed[0];
		// The trun holds one entry per sample.
		assertEquals(count, trun.getEntries().size());
		ByteArrayOutputStream media = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++)
		{
			assertEquals(track.data.get(first + i).length, trun.getEntries().get(i).getSampleSize());
			media.write(track.data.get(first + i));
		}
		// The mdat must hold the samples back to back in track order.
		assertArrayEquals(media.toByteArray(), (byte[])parsed[1]);
		return trun;
	}

	@Test
	public void indexOfMP4GivesManifestAndFragments() throws Exception
	{
		SynthTrack[] tracks = writeMP4("sample.mp4", 500);
		IHTTPStreamerSmoothStreamerIndex index = getIndex("mp4", "sample.mp4");
		assertNotNull(index);

		int videoBitrate = bitrate(tracks[0], 10.0);
		// The audio bitrate is taken over 9.984 s, the audio's own length, not over 10 s.
		int audioBitrate = bitrate(tracks[1], 468 * 1024 / 48000.0);
		List<String> lines = Arrays.asList(index.getPlaylistStr().split("\n"));
		// the module's markup is hidden (empty strings), so each manifest line is its values run together: the header ends in
		// the duration (100-ns units); a stream gives its fragment and quality level counts (video: then width, height, display
		// size), one line per quality level, then each fragment's duration
		assertTrue(lines.get(0).endsWith("100000000"));
		// 20000000 is 2 s in 100-ns units, the length of each of the five video fragments. Audio
		// fragments run 94 frames, or 96256 / 48000 ≈ 2.0053 s, so they never match this value.
		assertEquals(5, Collections.frequency(lines, "20000000"));
		// Built as 5 fragments, 1 quality level, 320 and 240, then 320 and 240 again.
		assertTrue(lines.contains("51320240320240"));
		String codecPrivateData = "00000001" + BufferUtils.encodeHexString(SPS) + "00000001" + BufferUtils.encodeHexString(PPS);
		// Built as index 0, the measured bitrate, 320 and 240, and the CodecPrivateData.
		assertTrue(lines.contains("0" + videoBitrate + "320240" + codecPrivateData));
		// Audio has 5 fragments: 468 / 94 gives four full fragments and a last one of 92 frames.
		assertTrue(lines.contains("51"));
		// audio: bitrate, 48 kHz, 2 channels, 16 bits, WAVEFORMATEX ending in the esds AudioSpecificConfig
		String audioSpecificConfig = BufferUtils.encodeHexString(new byte[] {0x11, (byte)0x90});
		boolean audioLevel = false;
		for (String line : lines)
			audioLevel |= line.startsWith(audioBitrate + "480002164 ") && line.endsWith(audioSpecificConfig);
		assertTrue(audioLevel);

		// the second key frame's fragment: its 50 samples, CTS 80 ms on the non-key frames
		TrackRunBox trun = assertFragment(index.getFragment(9, videoBitrate, 20000000L, false), tracks[0], 50, 50);
		assertEquals(0, trun.getEntries().get(0).getSampleCompositionTimeOffset());
		assertEquals(800000, trun.getEntries().get(1).getSampleCompositionTimeOffset());
		// the last one runs to the end of the track
		assertFragment(index.getFragment(9, videoBitrate, 80000000L, false), tracks[0], 200, 50);
		// audio fragments start every 94 frames (the first frame at or after 2 s)
		assertFragment(index.getFragment(8, audioBitrate, 0L, false), tracks[1], 0, 94);

		// The session caches the index by name, so the second lookup returns the same object.
		assertSame(index, getIndex("mp4", "sample.mp4"));
	}

	@Test
	public void smilOfTwoRenditionsGivesTwoVideoQualityLevels() throws Exception
	{
		SynthTrack[] low = writeMP4("low.mp4", 500);
		// The renditions differ only in key-frame size (500 against 20000 bytes), which gives them
		// different measured bitrates.
		SynthTrack[] high = writeMP4("high.mp4", 20000);
		FileWriter smil = new FileWriter(new File(folder.getRoot(), "two.smil"));
		smil.write("<smil><body><switch><video src=\"mp4:low.mp4\" system-bitrate=\"300000\"/><video src=\"mp4:high.mp4\" system-bitrate=\"900000\"/></switch></body></smil>");
		smil.close();

		IHTTPStreamerSmoothStreamerIndex index = getIndex("smil", "two.smil");
		assertEquals(2, index.getStreamNames().size());
		// Built as 5 fragments and 2 quality levels, then 320 and 240 twice.
		assertTrue(Arrays.asList(index.getPlaylistStr().split("\n")).contains("52320240320240"));
		// Fragments are looked up by the bitrate measured from each file, not by the
		// system-bitrate in the SMIL.
		assertFragment(index.getFragment(9, bitrate(low[0], 10.0), 0L, false), low[0], 0, 50);
		assertFragment(index.getFragment(9, bitrate(high[0], 10.0), 0L, false), high[0], 0, 50);
	}

	// the reader logs that it cannot open the file; the index keeps no entry, so the manifest is its header alone
	@Test
	public void missingFileGivesIndexWithoutStreams() throws Exception
	{
		IHTTPStreamerSmoothStreamerIndex index = getIndex("mp4", "missing.mp4");
		assertNotNull(index);
		// The split yields a single element, the header.
		assertEquals(1, index.getPlaylistStr().split("\n").length);
	}
}
