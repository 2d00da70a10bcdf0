// Stand-in for the media server host: writes the boxes of one movie fragment (moof, mfhd, traf, tfhd, trun, sdtp, uuid, mdat).
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

public class MP4FragmentWriter
{
	// ids of the uuid boxes this writer writes (fixed values of its own)
	public static final byte[] DURATION_GUID_BYTES = {(byte)0xd9, (byte)0x0b, (byte)0xe2, (byte)0x40, (byte)0x33, (byte)0xb0, (byte)0xc5, (byte)0xc4, (byte)0x9e, (byte)0x0e, (byte)0x76, (byte)0x4b, (byte)0x4c, (byte)0x3a, (byte)0x03, (byte)0x48};
	public static final byte[] READ_AHEAD_GUID_BYTES = {(byte)0x1f, (byte)0x85, (byte)0xb9, (byte)0x38, (byte)0x0f, (byte)0x96, (byte)0xb8, (byte)0xab, (byte)0x4b, (byte)0x89, (byte)0x66, (byte)0x30, (byte)0xe6, (byte)0xb7, (byte)0x06, (byte)0x08};
	private static final byte[] PLAYREADY_GUID_BYTES = {(byte)0x81, (byte)0xd5, (byte)0x1d, (byte)0xb6, (byte)0xd7, (byte)0xfb, (byte)0x22, (byte)0x37, (byte)0x9d, (byte)0x32, (byte)0x3a, (byte)0xba, (byte)0x80, (byte)0x83, (byte)0xab, (byte)0x4f};

	private static final int TRACK_ID = 1;

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMedia)
	{
		int count = media.packets.size();
		int size = 8 + 16 + 8 + 16 + (20 + 16 * count) + (12 + count) + 8;
		if (media.writeUUID)
			size += 44;
		if (media.playReadySampleData != null)
			size += getPlayReadySize(media.playReadySampleData);
		if (includeMedia)
			size += getMediaSize(media);
		return size;
	}

	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for(IMP4MediaPacket packet : media.packets)
			size += packet.getFragmentList().size();
		return size;
	}

	public static int getPlayReadySize(PlayReadySampleData sampleData)
	{
		return 32 + 8 * sampleData.getResults().size();
	}

	private static int writeBoxHeader(byte[] buf, int ofs, int size, String type)
	{
		BufferUtils.intToByteArray(size, buf, ofs, 4);
		for(int i = 0; i < 4; i++)
			buf[ofs + 4 + i] = (byte)type.charAt(i);
		return ofs + 8;
	}

	private static int startBox(byte[] buf, int ofs, MP4FragmentWriterContext context, String type)
	{
		context.openBoxes.addLast(new Integer(ofs));
		return writeBoxHeader(buf, ofs, 0, type);
	}

	private static int stopBox(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		int start = context.openBoxes.removeLast().intValue();
		BufferUtils.intToByteArray(ofs - start, buf, start, 4);
		return ofs;
	}

	public static int writeStartMOOF(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		context.moofOffset = ofs;
		return startBox(buf, ofs, context, "moof");
	}

	public static int writeStopMOOF(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		return stopBox(buf, ofs, context);
	}

	public static int writeStartTRAF(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		return startBox(buf, ofs, context, "traf");
	}

	public static int writeStopTRAF(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		return stopBox(buf, ofs, context);
	}

	public static int writeStartMDAT(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		// the trun data offset points at the first byte of media, counted from the moof start
		if (context.trunDataOffsetPos >= 0 && context.moofOffset >= 0)
			BufferUtils.intToByteArray(ofs + 8 - context.moofOffset, buf, context.trunDataOffsetPos, 4);
		return startBox(buf, ofs, context, "mdat");
	}

	/**
	 * Patches the mdat size; ofs is the end of the media, which need not be in buf.
	 */
	public static int writeStopMDAT(byte[] buf, int ofs, MP4FragmentWriterContext context)
	{
		return stopBox(buf, ofs, context);
	}

	public static int writeAtomMFHD(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		ofs = writeBoxHeader(buf, ofs, 16, "mfhd");
		BufferUtils.intToByteArray(0, buf, ofs, 4);
		BufferUtils.intToByteArray((int)media.sequenceNumber, buf, ofs + 4, 4);
		return ofs + 8;
	}

	public static int writeAtomTFHD(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		ofs = writeBoxHeader(buf, ofs, 16, "tfhd");
		BufferUtils.intToByteArray(0, buf, ofs, 4);
		BufferUtils.intToByteArray(TRACK_ID, buf, ofs + 4, 4);
		return ofs + 8;
	}

	private static boolean isKeyFrame(IMP4MediaPacket packet)
	{
		// frame types as in FLV: 1 key, 2 inter, 3 disposable; audio samples carry 0
		return packet.getFrameType() <= 1;
	}

	public static int writeAtomTRUN(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		List<IMP4MediaPacket> packets = media.packets;
		int count = packets.size();
		ofs = writeBoxHeader(buf, ofs, 20 + 16 * count, "trun");
		// flags: data offset, sample duration, size, flags and composition time offset present
		BufferUtils.intToByteArray(0x000f01, buf, ofs, 4);
		BufferUtils.intToByteArray(count, buf, ofs + 4, 4);
		context.trunDataOffsetPos = ofs + 8;
		BufferUtils.intToByteArray(0, buf, ofs + 8, 4);
		ofs += 12;

		long lastDuration = 0;
		for(int i = 0; i < count; i++)
		{
			IMP4MediaPacket packet = packets.get(i);
			long nextTimecode = (i + 1 < count) ? packets.get(i + 1).getTimecode() : media.lastTimecode;
			long duration = nextTimecode - packet.getTimecode();
			if (duration < 0)
				duration = lastDuration;
			lastDuration = duration;

			BufferUtils.intToByteArray((int)(duration * media.timescaleAdjust), buf, ofs, 4);
			BufferUtils.intToByteArray(packet.getFragmentList().size(), buf, ofs + 4, 4);
			BufferUtils.intToByteArray(isKeyFrame(packet) ? 0x02000000 : 0x01010000, buf, ofs + 8, 4);
			BufferUtils.intToByteArray((int)(packet.getCTTS() * media.timescaleAdjust), buf, ofs + 12, 4);
			ofs += 16;
		}
		return ofs;
	}

	public static int writeAtomSDTP(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int count = media.packets.size();
		ofs = writeBoxHeader(buf, ofs, 12 + count, "sdtp");
		BufferUtils.intToByteArray(0, buf, ofs, 4);
		ofs += 4;
		for(IMP4MediaPacket packet : media.packets)
		{
			int flags = isKeyFrame(packet) ? 0x20 : 0x10;
			if (packet.getFrameType() == 3)
				flags |= 0x08;
			buf[ofs++] = (byte)flags;
		}
		return ofs;
	}

	private static int writeUUIDHeader(byte[] buf, int ofs, int size, byte[] guid, int version)
	{
		ofs = writeBoxHeader(buf, ofs, size, "uuid");
		System.arraycopy(guid, 0, buf, ofs, 16);
		ofs += 16;
		BufferUtils.intToByteArray(version << 24, buf, ofs, 4);
		return ofs + 4;
	}

	/**
	 * Absolute time and duration of the fragment.
	 */
	public static int writeAtomUUID(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		ofs = writeUUIDHeader(buf, ofs, 44, DURATION_GUID_BYTES, 1);
		BufferUtils.longToByteArray(media.startTimecode * media.timescaleAdjust, buf, ofs, 8);
		BufferUtils.longToByteArray(media.duration * media.timescaleAdjust, buf, ofs + 8, 8);
		return ofs + 16;
	}

	/**
	 * Start times and durations of the fragments that follow.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int count = media.readAheadStartTimes == null ? 0 : media.readAheadStartTimes.length;
		ofs = writeUUIDHeader(buf, ofs, 29 + 16 * count, READ_AHEAD_GUID_BYTES, 1);
		buf[ofs++] = (byte)count;
		for(int i = 0; i < count; i++)
		{
			BufferUtils.longToByteArray(media.readAheadStartTimes[i], buf, ofs, 8);
			BufferUtils.longToByteArray(media.readAheadDurations[i], buf, ofs + 8, 8);
			ofs += 16;
		}
		return ofs;
	}

	/**
	 * PlayReady sample data of the track: sample count and each sample's 8-byte IV.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		List<PlayReadyEncryptionResult> results = media.playReadySampleData.getResults();
		ofs = writeUUIDHeader(buf, ofs, getPlayReadySize(media.playReadySampleData), PLAYREADY_GUID_BYTES, 0);
		BufferUtils.intToByteArray(results.size(), buf, ofs, 4);
		ofs += 4;
		for(PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIV();
			if (iv != null)
				System.arraycopy(iv, 0, buf, ofs, Math.min(8, iv.length));
			ofs += 8;
		}
		return ofs;
	}
}
