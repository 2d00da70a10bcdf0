// Stand-in for the media server host: the MP4 file reader that HTTP streamers extend: opens the file, reads its moov
// through org.mp4parser (QTAtom*), and reads runs of samples as FLV-form packets (fillChunkVideo/Audio).
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.atom.QTAtomContainer;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;

public class MediaReaderH264HTTPBase implements IMediaReader
{
	// FLV sound format ids
	public static final int AUDIOCODEC_AC3 = 1;
	public static final int AUDIOCODEC_MP3 = 2;
	public static final int AUDIOCODEC_AAC = 10;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaExtension = null;
	protected Object lock = new Object();
	protected QTAtomContainer container = null;
	protected QTMediaCursor cursor = null;
	protected int cursorType = 0;
	protected RandomAccessFile videoFileStream = null;
	protected RandomAccessFile metaFileStream = null;
	protected long length = 0;
	protected long duration = 0;
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected boolean openVideoTrack = true;
	protected boolean openAudioTrack = true;
	protected int audioCodec = -1;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean isPlayReadyEncryptedAudio = false;
	// read settings the streamers set; the stand-in reads each sample with its own seek and read
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 64 * 1024;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String streamName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaExtension = mediaExtension;
	}

	public void open(String basePath, String streamName)
	{
		File file = new File(basePath, streamName);
		if (!file.isFile() && mediaExtension != null)
			file = new File(basePath, streamName + "." + mediaExtension);

		try
		{
			length = file.length();
			videoFileStream = new RandomAccessFile(file, "r");
			metaFileStream = new RandomAccessFile(file, "r");

			IsoFile isoFile = new IsoFile(Channels.newChannel(new ByteArrayInputStream(readMoov(videoFileStream))));
			container = new QTAtomContainer(isoFile.getMovieBox());
			isoFile.close();

			QTAtomtrak videoTrack = openVideoTrack ? getTrackVideoAtom(trackIndexVideo) : null;
			QTAtomtrak audioTrack = openAudioTrack ? getTrackAudioAtom(trackIndexAudio) : null;
			cursor = new QTMediaCursor(videoTrack, audioTrack);
			duration = Math.max(durationMillis(videoTrack), durationMillis(audioTrack));
			if (audioTrack != null)
				audioCodec = audioCodecId(stbl(audioTrack));
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.open: " + e.toString());
		}
	}

	// the moov box as bytes, found by walking the file's top-level box headers
	private static byte[] readMoov(RandomAccessFile file) throws IOException
	{
		long pos = 0;
		long fileLen = file.length();
		byte[] type = new byte[4];
		while (pos + 8 <= fileLen)
		{
			file.seek(pos);
			long size = file.readInt() & 0xFFFFFFFFL;
			file.readFully(type);
			if (size == 1)
				size = file.readLong();
			else if (size == 0)
				size = fileLen - pos;
			if (size < 8)
				break;
			if (MovieBox.TYPE.equals(IsoFile.bytesToFourCC(type)))
			{
				byte[] moov = new byte[(int)size];
				file.seek(pos);
				file.readFully(moov);
				return moov;
			}
			pos += size;
		}
		throw new IOException("no moov box");
	}

	private static QTAtomstbl stbl(QTAtomtrak track)
	{
		return track.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	private static long durationMillis(QTAtomtrak track)
	{
		if (track == null || track.getMdiaAtom().getTimescale() <= 0)
			return 0;
		return (track.getMdiaAtom().getDuration() * 1000L) / track.getMdiaAtom().getTimescale();
	}

	private static int audioCodecId(QTAtomstbl stbl)
	{
		DecoderConfigDescriptor decoderConfig = stbl.getDecoderConfig(0);
		if (decoderConfig != null)
		{
			int objectType = decoderConfig.getObjectTypeIndication();
			if (objectType == 0x69 || objectType == 0x6B)
				return AUDIOCODEC_MP3;
			if (objectType == 0x40 || (objectType >= 0x66 && objectType <= 0x68))
				return AUDIOCODEC_AAC;
		}
		else if (stbl.getDAC3Data() != null || stbl.getDEC3Data() != null)
			return AUDIOCODEC_AC3;
		return -1;
	}

	@Override
	public void close()
	{
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
		}
		catch (IOException e)
		{
		}
		videoFileStream = null;
		metaFileStream = null;
	}

	public void rewind()
	{
		if (cursor != null)
			cursor.rewind();
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		return container == null ? null : container.getMoovAtom().getVideoTrack(index);
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		return container == null ? null : container.getMoovAtom().getAudioTrack(index);
	}

	// avcC body of a sample description of the video track
	public byte[] getVideoCodecConfig(long sampleDesc)
	{
		QTAtomtrak track = getTrackVideoAtom(trackIndexVideo);
		return track == null ? null : stbl(track).getVideoCodecConfig(sampleDesc);
	}

	// AudioSpecificConfig of a sample description of the sound track
	public byte[] getAudioCodecConfig(long sampleDesc)
	{
		QTAtomtrak track = getTrackAudioAtom(trackIndexAudio);
		return track == null ? null : stbl(track).getAudioCodecConfig(sampleDesc);
	}

	public void extractCodecInfoVideo(QTAtomtrak track, MediaCodecInfoVideo codecInfo)
	{
		QTAtomstbl stbl = stbl(track);
		codecInfo.setCodecConfig(stbl.getVideoCodecConfig(0));
		codecInfo.setDisplayWidth(stbl.getDisplayWidth());
		codecInfo.setDisplayHeight(stbl.getDisplayHeight());
	}

	public void extractCodecInfoAudio(QTAtomtrak track, MediaCodecInfoAudio codecInfo)
	{
		QTAtomstbl stbl = stbl(track);
		codecInfo.setCodecId(audioCodecId(stbl));
		codecInfo.setCodecConfig(stbl.getAudioCodecConfig(0));
		Box sampleEntry = stbl.getSampleEntry(0);
		if (sampleEntry instanceof AudioSampleEntry)
		{
			codecInfo.setAudioChannels(((AudioSampleEntry)sampleEntry).getChannelCount());
			codecInfo.setAudioSampleFrequency((int)((AudioSampleEntry)sampleEntry).getSampleRate());
		}
	}

	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunk(chunk, 9, getTrackVideoAtom(trackIndexVideo));
	}

	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunk(chunk, 8, getTrackAudioAtom(trackIndexAudio));
	}

	// reads the samples from chunk.startSample up to chunk.endSample (or the end of the track, or chunk.endTimecode)
	// as FLV tag bodies: video [frame type|7][1][CTS ms, 24 bits] + sample, AAC [0xAF][1] + sample, other [codec<<4|0xF] + sample
	private void fillChunk(MediaReaderH264Chunk chunk, int type, QTAtomtrak track)
	{
		chunk.successful = false;
		if (track == null || videoFileStream == null)
			return;

		QTAtomstbl stbl = stbl(track);
		long timescale = track.getMdiaAtom().getTimescale();
		long endSample = stbl.getSampleCount();
		if (chunk.endSample >= 0 && chunk.endSample < endSample)
			endSample = chunk.endSample;
		int headerLen = type == 9 ? 5 : (audioCodec == AUDIOCODEC_AAC ? 2 : 1);

		try
		{
			for (long sample = chunk.startSample; sample < endSample; sample++)
			{
				long timecode = (stbl.getSampleTime(sample) * 10000000L) / timescale;
				if (chunk.endTimecode > 0 && timecode >= chunk.endTimecode)
					break;

				int size = (int)stbl.getSampleSize(sample);
				byte[] data = new byte[headerLen + size];
				synchronized (videoFileStream)
				{
					videoFileStream.seek(stbl.getSampleOffset(sample));
					videoFileStream.readFully(data, headerLen, size);
				}
				if (type == 9)
				{
					int cts = (int)Math.round((stbl.getCompositionOffset(sample) * 1000.0) / timescale);
					data[0] = (byte)(((stbl.isSyncSample(sample) ? 1 : 2) << 4) | 7);
					data[1] = 1;
					data[2] = (byte)(cts >> 16);
					data[3] = (byte)(cts >> 8);
					data[4] = (byte)cts;
				}
				else
				{
					data[0] = (byte)((audioCodec << 4) | 0x0F);
					if (headerLen > 1)
						data[1] = 1;
				}

				AMFPacket packet = new AMFPacket(type, timecode / 10000L, data);
				chunk.packets.add(new MediaReaderH264Packet(packet, headerLen, sample, stbl.getSampleDesc(sample), timecode));
			}
			chunk.successful = true;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunk: " + chunk.startSample, e);
		}
	}
}
