// Stand-in for the media server host: decodes an AAC AudioSpecificConfig and builds its WAVEFORMATEX.
package com.lanteza.wms.media.aac;

public class AACUtils
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	private static final int[] CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	// ISO/IEC 14496-3 AudioSpecificConfig: object type (5 bits, 31 = escape), frequency index (4 bits,
	// 15 = explicit 24-bit rate), channel configuration (4 bits), then SBR/PS extension or frameLengthFlag
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 2)
			return null;

		BitReader bits = new BitReader(data, offset);
		int objectType = bits.read(5);
		if (objectType == 31)
			objectType = 32 + bits.read(6);

		int sampleRate = readSampleRate(bits);
		int channelConfig = bits.read(4);
		int sampleCount;
		if (objectType == 5 || objectType == 29)
		{
			// explicit SBR/PS: the output rate follows, frames carry 2048 samples at that rate
			sampleRate = readSampleRate(bits);
			sampleCount = 2048;
		}
		else
			sampleCount = bits.read(1) == 1 ? 960 : 1024;

		if (sampleRate <= 0 || bits.overrun)
			return null;

		AACFrame frame = new AACFrame();
		frame.setSampleRate(sampleRate);
		frame.setChannels(channelConfig < CHANNELS.length ? CHANNELS[channelConfig] : 0);
		frame.setSampleCount(sampleCount);
		return frame;
	}

	private static int readSampleRate(BitReader bits)
	{
		int freqIndex = bits.read(4);
		if (freqIndex == 15)
			return bits.read(24);
		return freqIndex < SAMPLE_RATES.length ? SAMPLE_RATES[freqIndex] : -1;
	}

	// WAVEFORMATEX (little-endian, 18 bytes) for raw AAC (format tag 0x00FF) followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(data, offset);
		if (frame == null)
			return null;

		int channels = frame.getChannels();
		int blockAlign = channels * 2;
		byte[] ret = new byte[18 + len];
		putShortLE(ret, 0, 0x00FF);
		putShortLE(ret, 2, channels);
		putIntLE(ret, 4, frame.getSampleRate());
		putIntLE(ret, 8, frame.getSampleRate() * blockAlign);
		putShortLE(ret, 12, blockAlign);
		putShortLE(ret, 14, 16);
		putShortLE(ret, 16, len);
		System.arraycopy(data, offset, ret, 18, len);
		return ret;
	}

	private static void putShortLE(byte[] dst, int pos, int value)
	{
		dst[pos] = (byte)value;
		dst[pos + 1] = (byte)(value >> 8);
	}

	private static void putIntLE(byte[] dst, int pos, int value)
	{
		putShortLE(dst, pos, value);
		putShortLE(dst, pos + 2, value >> 16);
	}

	private static class BitReader
	{
		private final byte[] data;
		private int bitPos;
		private boolean overrun = false;

		BitReader(byte[] data, int offset)
		{
			this.data = data;
			this.bitPos = offset * 8;
		}

		int read(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				int byteIndex = bitPos >> 3;
				int bit = 0;
				if (byteIndex < data.length)
					bit = (data[byteIndex] >> (7 - (bitPos & 7))) & 1;
				else
					overrun = true;
				value = (value << 1) | bit;
				bitPos++;
			}
			return value;
		}
	}
}
