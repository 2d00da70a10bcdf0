// Stand-in for the media server host: reads the FLV audio/video tag header bits at the start of a packet's data.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	private static final int AUDIO_AAC = 10;
	private static final int VIDEO_H264 = 7;

	// AAC sequence header: sound format 10, AACPacketType 0
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (packet.getType() != 8 || data == null || data.length < 2)
			return false;
		return ((data[0] >> 4) & 0x0f) == AUDIO_AAC && data[1] == 0;
	}

	// AVC sequence header: codec id 7, AVCPacketType 0
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (packet.getType() != 9 || data == null || data.length < 2)
			return false;
		return (data[0] & 0x0f) == VIDEO_H264 && data[1] == 0;
	}

	// 1 key frame, 2 inter frame, 3 disposable inter frame
	public static int getVideoFrameType(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data == null || data.length < 1)
			return 0;
		return (data[0] >> 4) & 0x0f;
	}

	// AVC composition time offset in milliseconds (signed 24 bits)
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data == null || data.length < 5 || (data[0] & 0x0f) != VIDEO_H264)
			return 0;
		int offset = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		return (offset << 8) >> 8;
	}
}
