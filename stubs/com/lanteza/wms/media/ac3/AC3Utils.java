// Stand-in for the media server host: reads 'dac3'/'dec3' box payloads (ETSI TS 102 366 annex F) and wraps them in a WAVEFORMATEX.
package com.lanteza.wms.media.ac3;

public class AC3Utils
{
	private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

	// data is the box payload (no box header); for 'dec3' the first independent substream is read
	public static AC3Frame boxToAC3Frame(byte[] data, int offset, int len, boolean eac3)
	{
		int pos = offset;
		if (eac3)
			pos += 2; // data_rate (13 bits), num_ind_sub (3 bits)
		if (len < (eac3 ? 5 : 3))
			return null;

		int b0 = data[pos] & 0xff;
		int b1 = data[pos + 1] & 0xff;
		int b2 = data[pos + 2] & 0xff;

		int fscod = b0 >> 6;
		int acmod;
		int lfeon;
		if (eac3)
		{
			// fscod(2) bsid(5) reserved(1) | asvc(1) bsmod(3) acmod(3) lfeon(1)
			acmod = (b1 >> 1) & 0x07;
			lfeon = b1 & 0x01;
		}
		else
		{
			// fscod(2) bsid(5) bsmod(3) acmod(3) lfeon(1) bit_rate_code(5) reserved(5)
			int bits = (b0 << 16) | (b1 << 8) | b2;
			acmod = (bits >> 11) & 0x07;
			lfeon = (bits >> 10) & 0x01;
		}
		if (fscod >= SAMPLE_RATES.length)
			return null;

		AC3Frame frame = new AC3Frame();
		frame.setSampleRate(SAMPLE_RATES[fscod]);
		frame.setChannels(ACMOD_CHANNELS[acmod] + lfeon);
		return frame;
	}

	// WAVEFORMATEX (little-endian, 18 bytes, format tag 0x2000) followed by the box payload
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] boxData)
	{
		int channels = frame.getChannels();
		int blockAlign = channels * 2;
		byte[] ret = new byte[18 + boxData.length];
		putLE(ret, 0, 0x2000, 2);
		putLE(ret, 2, channels, 2);
		putLE(ret, 4, frame.getSampleRate(), 4);
		putLE(ret, 8, frame.getSampleRate() * blockAlign, 4);
		putLE(ret, 12, blockAlign, 2);
		putLE(ret, 14, 16, 2);
		putLE(ret, 16, boxData.length, 2);
		System.arraycopy(boxData, 0, ret, 18, boxData.length);
		return ret;
	}

	private static void putLE(byte[] dst, int pos, int value, int len)
	{
		for (int i = 0; i < len; i++)
			dst[pos + i] = (byte)(value >> (8 * i));
	}
}
