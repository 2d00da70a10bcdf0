/*
 * Takes the AAC and H.264 packets published to a stream and, when packetSortTime is set, first
 * holds them so they are released in timecode order. Video is cut into fragments that start at key
 * frames. Audio fragments end on a duration, or at the newest video fragment start. Codec config
 * packets rebuild the media info, and each sample, optionally PlayReady-encrypted, is passed to
 * the packetizer under its fragment's start. When a fragment closes, createHeader writes its moof
 * and mdat header from the packetizer's pending frames. init must come before handlePacket, which
 * reads the packetizer first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the packets published to a stream (FLV form: 9 H.264 video, 8 AAC audio, timecodes in ms)
 * into the packetizer's fragments.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Converts ms into fragment timecode units; the same factor scales the packetizer's ms
	 * settings so they can be compared with those timecodes.
	 */
	private static final long MILLISTOSILVERLIGHT = LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

	/**
	 * tick is the currentTick at arrival, so a packet is held until packetSortTime has passed
	 * since it came in.
	 */
	class SortItem
	{
		long tick;
		AMFPacket packet;

		SortItem(long tick, AMFPacket packet)
		{
			this.tick = tick;
			this.packet = packet;
		}
	}

	/**
	 * One per media kind. A fragmentStart of -1 means no fragment is open. bytes and duration add
	 * up the closed fragments for the bitrate. sampleData collects encryption results for the open
	 * fragment.
	 */
	class Track
	{
		long fragmentStart = -1;
		long bytes = 0;
		long duration = 0;
		PlayReadySampleData sampleData = null;
	}

	private LiveStreamPacketizerSmoothStreaming packetizer = null;

	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	/**
	 * This is the NAL length field size the samples are rewritten to match; it is 4 until an avcC
	 * says otherwise.
	 */
	private int nalUnitLen = 4;

	private Track video = new Track();
	private Track audio = new Track();

	// start of the newest video fragment, where an aligned audio fragment ends
	private long alignTimecode = -1;

	/**
	 * Kept sorted by packet timecode, and only its head is ever released.
	 */
	private List<SortItem> sortList = new ArrayList<SortItem>();

	public void init(LiveStreamPacketizerSmoothStreaming packetizer)
	{
		this.packetizer = packetizer;
	}

	/**
	 * Closes no fragments, but forces the next video to wait for a key frame; codec info,
	 * nalUnitLen and bitrate totals are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		video.fragmentStart = -1;
		audio.fragmentStart = -1;
		alignTimecode = -1;
		sortList.clear();
	}

	public void handlePacket(long currentTick, IMediaStream stream, AMFPacket packet)
	{
		int sortTime = packetizer.packetSortTime;
		if (sortTime <= 0)
		{
			processPacket(packet);
			return;
		}

		// wait sortTime ms, then go on in timecode order
		int idx = sortList.size();
		// The scan from the tail stops at an equal timecode, so packets with the same timecode
		// keep their arrival order.
		while (idx > 0 && sortList.get(idx - 1).packet.getTimecode() > packet.getTimecode())
			idx--;
		sortList.add(idx, new SortItem(currentTick, packet));

		// Only due packets at the head are released. Example: with sortTime 500, A (timecode 1000)
		// arrives at tick 0 and B (timecode 900) at tick 300, giving [B, A]. At tick 600, B is not
		// due, so A waits as well; at tick 800 both are released, B first.
		while (!sortList.isEmpty() && sortList.get(0).tick + sortTime <= currentTick)
			processPacket(sortList.remove(0).packet);
	}

	private void processPacket(AMFPacket packet)
	{
		switch (packet.getType())
		{
			case 9:
				handleVideo(packet);
				break;
			case 8:
				handleAudio(packet);
				break;
			default:
				break;
		}
	}

	private void handleVideo(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// The FLV video tag header is 5 bytes, and codec id 7 is AVC; anything else is ignored.
		if (data == null || data.length < 5 || (data[0] & 0x0f) != 7)
			return;

		if (FLVUtils.isVideoCodecConfig(packet))
		{
			setVideoCodecConfig(Arrays.copyOfRange(data, 5, data.length));
			return;
		}

		// Only AVC NAL unit packets (type 1) are used, and none before a codec config has built
		// the media info.
		if (data[1] != 1 || mediaInfoVideo == null)
			return;

		int frameType = FLVUtils.getVideoFrameType(packet);
		boolean isKey = frameType == 1;
		// A fragment must start at a key frame, so inter frames are dropped until one arrives.
		if (video.fragmentStart < 0 && !isKey)
			return;

		long timecode = packet.getTimecode() * MILLISTOSILVERLIGHT;

		byte[] buffer = data;
		int offset = 5;
		int len = data.length - 5;
		// Samples are rewritten to 4-byte NAL lengths when the avcC declared another size; if that
		// fails, the original bytes are kept.
		if (nalUnitLen != 4)
		{
			byte[] fixedData = H264Utils.fixNALUnitSizeLen(buffer, offset, len, nalUnitLen, 4);
			if (fixedData != null)
			{
				buffer = fixedData;
				offset = 0;
				len = fixedData.length;
			}
		}

		// A new fragment opens only on a key frame at least smoothMinimumVideoFragmentDuration
		// after the open one. Example: with 2000 ms and a start at 0, a key frame at 1500 ms stays
		// in the fragment, while one at 2500 ms closes [0, 2500) and opens a new one.
		if (video.fragmentStart < 0)
			startVideoFragment(timecode);
		else if (isKey && timecode - video.fragmentStart >= packetizer.smoothMinimumVideoFragmentDuration * MILLISTOSILVERLIGHT)
		{
			// Ending must come first because endVideoFragment reads the fragment start that
			// startVideoFragment overwrites.
			endVideoFragment(timecode);
			startVideoFragment(timecode);
		}

		PlayReadyEncryptor encryptor = packetizer.playReadyEncryptorVideo;
		if (encryptor != null && video.sampleData != null)
		{
			// Encryption works in place, so the packet's own array is copied first; a rewritten
			// NAL buffer is already a separate array.
			if (buffer == data)
			{
				buffer = Arrays.copyOfRange(data, offset, offset + len);
				offset = 0;
			}
			PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(encryptor, buffer, offset, len, packetizer.smoothPlayReadyH264ClearSize);
			if (result != null)
				video.sampleData.add(result);
		}

		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		mediaPacket.setType(9);
		mediaPacket.setTimecode(timecode);
		mediaPacket.setCTTS((int)(FLVUtils.getVideoTimecodeOffset(packet) * MILLISTOSILVERLIGHT));
		mediaPacket.setFrameType(frameType);
		mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer, offset, len));

		packetizer.addFragmentVideoMediaPacket(video.fragmentStart, mediaPacket);
	}

	private void handleAudio(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// The FLV sound format 10 is AAC, whose tag header is 2 bytes.
		if (data == null || data.length < 2 || ((data[0] >> 4) & 0x0f) != 10)
			return;

		if (FLVUtils.isAudioCodecConfig(packet))
		{
			setAudioCodecConfig(Arrays.copyOfRange(data, 2, data.length));
			return;
		}

		// Samples are dropped until an AAC codec config has built the media info.
		if (mediaInfoAudio == null)
			return;

		long timecode = packet.getTimecode() * MILLISTOSILVERLIGHT;

		if (audio.fragmentStart < 0)
			startAudioFragment(timecode);
		else if (isAudioFragmentDone(timecode))
		{
			endAudioFragment(timecode);
			startAudioFragment(timecode);
		}

		byte[] buffer = data;
		int offset = 2;
		int len = data.length - 2;

		PlayReadyEncryptor encryptor = packetizer.playReadyEncryptorAudio;
		if (encryptor != null && audio.sampleData != null)
		{
			// Audio is always copied before encrypting so the packet's own bytes stay unencrypted.
			buffer = Arrays.copyOfRange(data, offset, offset + len);
			offset = 0;
			PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudioInPlace(encryptor, buffer, offset, len);
			if (result != null)
				audio.sampleData.add(result);
		}

		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		mediaPacket.setType(8);
		mediaPacket.setTimecode(timecode);
		mediaPacket.setFrameType(0);
		mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer, offset, len));

		packetizer.addFragmentAudioMediaPacket(audio.fragmentStart, mediaPacket);
	}

	private boolean isAudioFragmentDone(long timecode)
	{
		long duration = timecode - audio.fragmentStart;
		// While aligning and once video has begun, audio ends at the newest video fragment start.
		// Example: with audio opened at 0 and video opened at 2000 ms, the first audio packet at
		// or after 2000 ms closes the fragment there. Otherwise a fragment ends after
		// smoothFragmentMaximumAudioDuration, or after the target duration when not aligning.
		if (packetizer.alignAudioWithVideo && video.fragmentStart >= 0)
		{
			// Requiring alignTimecode to be after the audio start stops an audio fragment that
			// opened at or after that video start from closing at once.
			if (alignTimecode > audio.fragmentStart && timecode >= alignTimecode)
				return true;
			return duration >= packetizer.smoothFragmentMaximumAudioDuration * MILLISTOSILVERLIGHT;
		}
		return duration >= packetizer.smoothFragmentTargetAudioDuration * MILLISTOSILVERLIGHT;
	}

	private void setVideoCodecConfig(byte[] avcC)
	{
		SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();

		H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avcC, 0);
		// If the avcC cannot be decoded, the previous nalUnitLen stays in use.
		if (configInfo != null)
			nalUnitLen = configInfo.getNALUnitLen();

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcC, 0, avcC.length);
		if (parts != null)
		{
			mediaInfo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
			int[] size = decodeSPSSize(parts.sps);
			if (size != null)
			{
				mediaInfo.setVideoWidth(size[0]);
				mediaInfo.setVideoHeight(size[1]);
				mediaInfo.setDisplayWidth(size[0]);
				mediaInfo.setDisplayHeight(size[1]);
			}
		}

		// The bitrate and duration totals carry over into the new info object, so a mid-stream
		// config keeps the figures collected so far.
		if (video.duration > 0)
		{
			mediaInfo.setVideoBitrate(getBitrate(video));
			mediaInfo.setVideoTrackDuration(video.duration);
		}
		// Replaces the object; fragments closed earlier keep the one they were given.
		mediaInfoVideo = mediaInfo;
	}

	private void setAudioCodecConfig(byte[] config)
	{
		SmoothStreamingMediaInfoAudio mediaInfo = new SmoothStreamingMediaInfoAudio();

		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
		if (aacFrame != null)
		{
			mediaInfo.setAudioSamplingRate(aacFrame.getSampleRate());
			mediaInfo.setAudioChannels(aacFrame.getChannels());
			mediaInfo.setAudioBitsPerSample(16);
			// The sample width is fixed at 16 bits, so a packet holds 2 bytes per channel: stereo
			// gives 4.
			mediaInfo.setAudioPacketSize(aacFrame.getChannels() << 1);
		}
		mediaInfo.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(config, 0, config.length));

		if (audio.duration > 0)
		{
			mediaInfo.setAudioBitrate(getBitrate(audio));
			mediaInfo.setAudioTrackDuration(audio.duration);
		}
		mediaInfoAudio = mediaInfo;
	}

	private void startVideoFragment(long timecode)
	{
		video.fragmentStart = timecode;
		// Each fragment gets its own sample data when encrypting, so its results match only that
		// fragment's samples.
		video.sampleData = packetizer.playReadyEncryptorVideo != null ? new PlayReadySampleData() : null;
		packetizer.startFragmentVideo(timecode);
		if (packetizer.alignAudioWithVideo)
			alignTimecode = timecode;
	}

	private void startAudioFragment(long timecode)
	{
		audio.fragmentStart = timecode;
		audio.sampleData = packetizer.playReadyEncryptorAudio != null ? new PlayReadySampleData() : null;
		packetizer.startFragmentAudio(timecode);
	}

	private void endVideoFragment(long nextStart)
	{
		long start = video.fragmentStart;
		// The pending entry is fetched before endFragmentVideo runs, so its frames are in hand for
		// createHeader whatever that call does to the map.
		SmoothStreamingPendingFragment pending = packetizer.pendingVideoFragments.get(new Long(start));
		packetizer.endFragmentVideo(start, nextStart);
		if (pending == null)
			return;

		SmoothStreamingFragmentHeader header = createHeader(video, pending, nextStart);
		mediaInfoVideo.setVideoBitrate(getBitrate(video));
		mediaInfoVideo.setVideoTrackDuration(video.duration);
		// The same mediaInfoVideo object is passed for every fragment until the next config, so
		// later bitrate updates show through it.
		packetizer.setFragmentVideoHeader(start, header, mediaInfoVideo);
	}

	private void endAudioFragment(long nextStart)
	{
		long start = audio.fragmentStart;
		SmoothStreamingPendingFragment pending = packetizer.pendingAudioFragments.get(new Long(start));
		packetizer.endFragmentAudio(start, nextStart);
		if (pending == null)
			return;

		SmoothStreamingFragmentHeader header = createHeader(audio, pending, nextStart);
		mediaInfoAudio.setAudioBitrate(getBitrate(audio));
		mediaInfoAudio.setAudioTrackDuration(audio.duration);
		packetizer.setFragmentAudioHeader(start, header, mediaInfoAudio);
	}

	/**
	 * moof and the mdat header (its size counting the media that follows it in the fragment)
	 */
	private SmoothStreamingFragmentHeader createHeader(Track track, SmoothStreamingPendingFragment pending, long nextStart)
	{
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = pending.frames;
		media.lastTimecode = nextStart;
		media.startTimecode = pending.startTime;
		media.duration = pending.duration;
		// fragmentId counts from 0, while the MP4 sequence number written here starts at 1.
		media.sequenceNumber = pending.fragmentId + 1;
		media.timescaleAdjust = 1;
		media.writeUUID = true;
		if (track.sampleData != null)
		{
			// Flushing first lets the sample data hold every result of this fragment before the
			// PlayReady box is sized and written.
			track.sampleData.flush();
			media.playReadySampleData = track.sampleData;
		}

		int mediaSize = MP4FragmentWriter.getMediaSize(media);
		// The buffer is sized by getFragmentSize with false, and mediaSize is taken separately so
		// the mdat can count bytes not held here.
		byte[] buffer = new byte[MP4FragmentWriter.getFragmentSize(media, false)];

		int ofs = 0;
		ofs = MP4FragmentWriter.writeStartMOOF(buffer, ofs, context);
		ofs = MP4FragmentWriter.writeAtomMFHD(buffer, ofs, context, media);
		ofs = MP4FragmentWriter.writeStartTRAF(buffer, ofs, context);
		ofs = MP4FragmentWriter.writeAtomTFHD(buffer, ofs, context, media);
		ofs = MP4FragmentWriter.writeAtomTRUN(buffer, ofs, context, media);
		ofs = MP4FragmentWriter.writeAtomSDTP(buffer, ofs, context, media);
		ofs = MP4FragmentWriter.writeAtomUUID(buffer, ofs, context, media);
		if (media.playReadySampleData != null)
			ofs = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, ofs, context, media);
		ofs = MP4FragmentWriter.writeStopTRAF(buffer, ofs, context);
		ofs = MP4FragmentWriter.writeStopMOOF(buffer, ofs, context);
		ofs = MP4FragmentWriter.writeStartMDAT(buffer, ofs, context);
		// Given the offset the media would end at, so the mdat size counts mediaSize bytes. The
		// returned PacketFragment still stops at ofs, holding only moof and the mdat header.
		MP4FragmentWriter.writeStopMDAT(buffer, ofs + mediaSize, context);

		// These totals grow only when a fragment closes, so getBitrate reflects closed fragments
		// only.
		track.bytes += mediaSize;
		track.duration += pending.duration;

		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(buffer, 0, ofs));
		return header;
	}

	// bits per second over what the track has fragmented
	private int getBitrate(Track track)
	{
		if (track.duration <= 0)
			return 0;
		// The duration is in timecode units, SECONDSTOSILVERLIGHT per second. Example: 500,000
		// bytes over 2 seconds give 4,000,000 bits / 2 = 2,000,000 bps. A zero duration returns 0
		// instead of dividing.
		return (int)((track.bytes * 8L * LiveStreamPacketizerSmoothStreaming.SECONDSTOSILVERLIGHT) / track.duration);
	}

	/**
	 * Picture size from an H.264 sequence parameter set (cropping applied), null when it cannot be read.
	 */
	private static int[] decodeSPSSize(byte[] sps)
	{
		if (sps == null || sps.length < 4)
			return null;
		try
		{
			BitReader br = new BitReader(sps);
			br.skip(8); // NAL header
			int profileIdc = br.read(8);
			br.skip(16); // constraint flags, level
			br.readUE(); // seq_parameter_set_id

			int chromaFormatIdc = 1;
			boolean separateColourPlane = false;
			// These are the H.264 profiles whose SPS carries chroma format, bit depth and scaling
			// matrix fields; other profiles assume 4:2:0.
			if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135)
			{
				chromaFormatIdc = br.readUE();
				if (chromaFormatIdc == 3)
					separateColourPlane = br.read(1) == 1;
				br.readUE(); // bit_depth_luma_minus8
				br.readUE(); // bit_depth_chroma_minus8
				br.skip(1); // qpprime_y_zero_transform_bypass_flag
				if (br.read(1) == 1) // seq_scaling_matrix_present_flag
				{
					// There are 8 scaling lists, or 12 for 4:4:4; the first 6 have 16 entries and
					// the rest 64.
					int count = chromaFormatIdc != 3 ? 8 : 12;
					for(int i = 0; i < count; i++)
					{
						if (br.read(1) == 1)
							skipScalingList(br, i < 6 ? 16 : 64);
					}
				}
			}

			br.readUE(); // log2_max_frame_num_minus4
			int picOrderCntType = br.readUE();
			// Type 0 has one more field, type 1 has a flag, two offsets and a counted list, and
			// type 2 has none.
			if (picOrderCntType == 0)
				br.readUE();
			else if (picOrderCntType == 1)
			{
				br.skip(1);
				br.readSE();
				br.readSE();
				int count = br.readUE();
				for(int i = 0; i < count; i++)
					br.readSE();
			}
			br.readUE(); // max_num_ref_frames
			br.skip(1); // gaps_in_frame_num_value_allowed_flag

			int widthInMbs = br.readUE() + 1;
			int heightInMapUnits = br.readUE() + 1;
			int frameMbsOnly = br.read(1);
			if (frameMbsOnly == 0)
				br.skip(1); // mb_adaptive_frame_field_flag
			br.skip(1); // direct_8x8_inference_flag

			int width = widthInMbs * 16;
			// Field-coded streams count map units per field, hence the factor 2. Example: 120 by
			// 68 macroblocks give 1920x1088, and a bottom crop of 4 in 4:2:0 frame mode removes
			// 2*4 rows, giving 1080.
			int height = (2 - frameMbsOnly) * heightInMapUnits * 16;
			if (br.read(1) == 1) // frame_cropping_flag
			{
				int left = br.readUE();
				int right = br.readUE();
				int top = br.readUE();
				int bottom = br.readUE();
				int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
				int cropUnitX = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
				int cropUnitY = (chromaArrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
				width -= cropUnitX * (left + right);
				height -= cropUnitY * (top + bottom);
			}
			return new int[]{width, height};
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// BitReader throws this when the SPS runs out, so a truncated SPS yields no size.
			return null;
		}
	}

	private static void skipScalingList(BitReader br, int size)
	{
		// Reads the delta scales only until nextScale becomes 0; after that the list repeats
		// lastScale and no more bits are consumed.
		int lastScale = 8;
		int nextScale = 8;
		for(int j = 0; j < size; j++)
		{
			if (nextScale != 0)
				nextScale = (lastScale + br.readSE() + 256) % 256;
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Reads the bits of a NAL unit, dropping emulation prevention bytes.
	 */
	static class BitReader
	{
		private byte[] data;
		private int len = 0;
		private int pos = 0;

		BitReader(byte[] nal)
		{
			data = new byte[nal.length];
			int zeros = 0;
			for(int i = 0; i < nal.length; i++)
			{
				// A 0x03 after two zero bytes is an emulation prevention byte, so it is skipped
				// and the zero count restarts.
				if (zeros >= 2 && nal[i] == 3)
				{
					zeros = 0;
					continue;
				}
				zeros = nal[i] == 0 ? zeros + 1 : 0;
				data[len++] = nal[i];
			}
		}

		int read(int bits)
		{
			int value = 0;
			for(int i = 0; i < bits; i++)
			{
				if ((pos >> 3) >= len)
					throw new ArrayIndexOutOfBoundsException(pos);
				// Bits are taken most significant first; pos counts bits over the kept bytes only.
				value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
				pos++;
			}
			return value;
		}

		void skip(int bits)
		{
			read(bits);
		}

		int readUE()
		{
			int zeros = 0;
			while (read(1) == 0)
				zeros++;
			// Exp-Golomb decoding: the bits 00101 give two leading zeros, then 2^2-1 plus the next
			// 2 bits (01), which is 4.
			return (1 << zeros) - 1 + read(zeros);
		}

		int readSE()
		{
			int value = readUE();
			// Maps 1, 2, 3, 4 to 1, -1, 2, -2; 0 stays 0.
			return (value & 1) == 1 ? (value + 1) / 2 : -(value / 2);
		}
	}
}
