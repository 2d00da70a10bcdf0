// Stand-in for the media server host: builds an MPEGLAYER3WAVEFORMAT from an MPEG audio frame header.
package com.lanteza.wms.media.mp3;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	// 30 bytes, little-endian: WAVEFORMATEX (format tag 0x0055, cbSize 12) then wID, fdwFlags,
	// nBlockSize, nFramesPerBlock, nCodecDelay; null when hdr holds no frame header
	public static byte[] mp3FrameToWaveFormatEX(byte[] hdr)
	{
		MP3HeaderData hdata = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, hdr, hdata);
		if (header == 0)
			return null;
		MP3BufferedDecoder.decodeHeader(header, 0, hdata);

		int channels = hdata.h_mode == 3 ? 1 : 2;
		int sampleRate = MP3BufferedDecoder.frequency(hdata);
		int bitrate = MP3BufferedDecoder.bitrate(hdata);
		int samplesPerFrame = (hdata.h_layer == 1) ? 384 : ((hdata.h_layer == 3 && hdata.h_version != MP3BufferedDecoder.MPEG1) ? 576 : 1152);
		int blockSize = (samplesPerFrame / 8) * bitrate / sampleRate;

		byte[] ret = new byte[30];
		putLE(ret, 0, 0x0055, 2);
		putLE(ret, 2, channels, 2);
		putLE(ret, 4, sampleRate, 4);
		putLE(ret, 8, bitrate / 8, 4);
		putLE(ret, 12, 1, 2);
		putLE(ret, 14, 0, 2);
		putLE(ret, 16, 12, 2);
		putLE(ret, 18, 1, 2);          // MPEGLAYER3_ID_MPEG
		putLE(ret, 20, 0, 4);          // MPEGLAYER3_FLAG_PADDING_ISO
		putLE(ret, 24, blockSize, 2);
		putLE(ret, 26, 1, 2);
		putLE(ret, 28, 0, 2);
		return ret;
	}

	private static void putLE(byte[] dst, int pos, int value, int len)
	{
		for (int i = 0; i < len; i++)
			dst[pos + i] = (byte)(value >> (8 * i));
	}
}
