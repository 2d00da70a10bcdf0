// Stand-in for the media server host: avcC (ISO/IEC 14496-15 AVCDecoderConfigurationRecord) and NAL unit helpers.
package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

public class H264Utils
{
	private static final byte[] START_CODE = {0, 0, 0, 1};

	// avcC: version(1) profile(1) compatibility(1) level(1) 0xFC|lengthSizeMinusOne(1) 0xE0|numSPS(1)
	// [len(2) sps]... numPPS(1) [len(2) pps]...; null when the record is not version 1 or is cut short
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 5 || data[offset] != 1)
			return null;
		return new H264CodecConfigInfo((data[offset + 4] & 0x03) + 1);
	}

	// the first SPS and all PPSs
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		if (data == null || len < 7 || data[offset] != 1)
			return null;

		int end = offset + len;
		int pos = offset + 5;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			int numSPS = data[pos++] & 0x1f;
			for (int i = 0; i < numSPS; i++)
			{
				byte[] sps = readParameterSet(data, pos, end);
				pos += 2 + sps.length;
				if (parts.sps == null)
					parts.sps = sps;
			}
			int numPPS = data[pos++] & 0xff;
			for (int i = 0; i < numPPS; i++)
			{
				byte[] pps = readParameterSet(data, pos, end);
				pos += 2 + pps.length;
				parts.ppss.add(pps);
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
		return parts;
	}

	private static byte[] readParameterSet(byte[] data, int pos, int end)
	{
		int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
		if (pos + 2 + len > end)
			throw new IndexOutOfBoundsException();
		byte[] ret = new byte[len];
		System.arraycopy(data, pos + 2, ret, 0, len);
		return ret;
	}

	// 00 00 00 01 SPS 00 00 00 01 PPS ...
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		PacketFragmentList list = new PacketFragmentList();
		if (parts.sps != null)
			addDelimited(list, parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
			addDelimited(list, pps, 0, pps.length);
		return list.toByteArray();
	}

	// rewrites the length before each NAL unit from fromLen to toLen bytes; null when the lengths do not add up
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLen, int toLen)
	{
		int end = offset + len;
		int count = 0;
		int pos = offset;
		while (pos < end)
		{
			int nalLen = readLength(data, pos, fromLen, end);
			if (nalLen < 0)
				return null;
			pos += fromLen + nalLen;
			count++;
		}

		byte[] ret = new byte[len + count * (toLen - fromLen)];
		int dst = 0;
		pos = offset;
		while (pos < end)
		{
			int nalLen = readLength(data, pos, fromLen, end);
			for (int i = toLen - 1; i >= 0; i--)
				ret[dst + (toLen - 1 - i)] = (byte)(nalLen >> (8 * i));
			dst += toLen;
			System.arraycopy(data, pos + fromLen, ret, dst, nalLen);
			dst += nalLen;
			pos += fromLen + nalLen;
		}
		return ret;
	}

	private static int readLength(byte[] data, int pos, int lenSize, int end)
	{
		if (pos + lenSize > end)
			return -1;
		long nalLen = 0;
		for (int i = 0; i < lenSize; i++)
			nalLen = (nalLen << 8) | (data[pos + i] & 0xff);
		if (pos + lenSize + nalLen > end)
			return -1;
		return (int)nalLen;
	}

	// 4-byte length prefixed NAL units -> start code delimited NAL units; a key frame (FLV frame type 1)
	// gets the SPS and PPSs in front. The NAL units are not copied.
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList list = new PacketFragmentList();
		if (frameType == 1 && parts != null)
		{
			if (parts.sps != null)
				addDelimited(list, parts.sps, 0, parts.sps.length);
			for (byte[] pps : parts.ppss)
				addDelimited(list, pps, 0, pps.length);
		}

		int end = offset + len;
		int pos = offset;
		while (pos < end)
		{
			int nalLen = readLength(data, pos, 4, end);
			if (nalLen < 0)
				break;
			addDelimited(list, data, pos + 4, nalLen);
			pos += 4 + nalLen;
		}
		return list;
	}

	private static void addDelimited(PacketFragmentList list, byte[] data, int offset, int len)
	{
		list.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
		list.addPacketFragment(new PacketFragment(data, offset, len));
	}
}
