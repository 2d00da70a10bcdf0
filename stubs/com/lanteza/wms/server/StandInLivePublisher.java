// Stand-in for the media server host: publishes an MP4 file as a live stream, as an encoder would: the file's samples,
// read through the host's MP4 reader as FLV-form packets, go to the stream's live packetizer in timecode order.
package com.lanteza.wms.server;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.util.List;

public class StandInLivePublisher
{
	/**
	 * Publishes the MP4 file at filePath as the live stream streamName of appInstance, through the stream's packetizer
	 * registered under packetizerName; returns that packetizer (null when it cannot be had).
	 */
	public static ILiveStreamPacketizer publish(IApplicationInstance appInstance, String packetizerName, String filePath, String streamName)
	{
		MediaStream stream = new MediaStream();
		stream.init(appInstance.getStreams(), -1, new WMSProperties());
		stream.setName(streamName, null, MediaStream.BASE_STREAM_EXT, null, 0, -1, 1);
		stream.setLiveStreamPacketizer(packetizerName);

		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
		if (packetizer == null)
			return null;

		File file = new File(filePath);
		MediaReaderH264HTTPBase reader = new MediaReaderH264HTTPBase();
		reader.init(appInstance, stream, "mp4", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());

		MediaReaderH264Chunk videoChunk = new MediaReaderH264Chunk();
		MediaReaderH264Chunk audioChunk = new MediaReaderH264Chunk();
		reader.fillChunkVideo(null, videoChunk);
		reader.fillChunkAudio(null, audioChunk);

		packetizer.startStream(stream);

		// codec config first, as an encoder sends it: AVC sequence header and AAC AudioSpecificConfig
		byte[] avcC = reader.getVideoCodecConfig(0);
		if (avcC != null && !videoChunk.packets.isEmpty())
			packetizer.handlePacket(stream, new AMFPacket(9, 0, concat(new byte[]{0x17, 0, 0, 0, 0}, avcC)));
		byte[] audioConfig = reader.getAudioCodecConfig(0);
		if (audioConfig != null && !audioChunk.packets.isEmpty())
			packetizer.handlePacket(stream, new AMFPacket(8, 0, concat(new byte[]{(byte)0xAF, 0}, audioConfig)));

		List<MediaReaderH264Packet> video = videoChunk.packets;
		List<MediaReaderH264Packet> audio = audioChunk.packets;
		int v = 0;
		int a = 0;
		while (v < video.size() || a < audio.size())
		{
			AMFPacket packet = null;
			if (a >= audio.size() || (v < video.size() && video.get(v).getPacket().getTimecode() <= audio.get(a).getPacket().getTimecode()))
				packet = video.get(v++).getPacket();
			else
				packet = audio.get(a++).getPacket();
			packetizer.handlePacket(stream, packet);
		}

		reader.close();
		return packetizer;
	}

	private static byte[] concat(byte[] header, byte[] body)
	{
		byte[] data = new byte[header.length + body.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(body, 0, data, header.length, body.length);
		return data;
	}
}
