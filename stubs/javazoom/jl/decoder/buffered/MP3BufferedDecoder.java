// Stand-in for the media server host: finds and decodes an MPEG audio frame header (ISO/IEC 11172-3, 13818-3).
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	private static final int[][] FREQUENCIES = {{22050, 24000, 16000}, {44100, 48000, 32000}, {11025, 12000, 8000}};

	// kbit/s by [lsf][layer-1][bitrate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}
		}
	};

	// the 4 header bytes as an int when they hold a valid frame header, else 0;
	// syncmode 0 accepts any valid header (no earlier frame to match)
	public static int syncHeader(byte syncmode, byte[] hdr, MP3HeaderData hdata)
	{
		if (hdr == null || hdr.length < 4)
			return 0;

		int header = ((hdr[0] & 0xff) << 24) | ((hdr[1] & 0xff) << 16) | ((hdr[2] & 0xff) << 8) | (hdr[3] & 0xff);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		if (((header >>> 19) & 3) == 1)         // reserved version
			return 0;
		if (((header >>> 17) & 3) == 0)         // reserved layer
			return 0;
		if (((header >>> 12) & 0xf) == 0xf)     // bad bitrate
			return 0;
		if (((header >>> 10) & 3) == 3)         // reserved sample rate
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData hdata)
	{
		int versionBits = (header >>> 19) & 3;
		if (versionBits == 0)
			hdata.h_version = MPEG25_LSF;
		else
			hdata.h_version = (versionBits == 3) ? MPEG1 : MPEG2_LSF;
		hdata.h_layer = 4 - ((header >>> 17) & 3);
		hdata.h_bitrate_index = (header >>> 12) & 0xf;
		hdata.h_sample_frequency = (header >>> 10) & 3;
		hdata.h_mode = (header >>> 6) & 3;
	}

	public static int frequency(MP3HeaderData hdata)
	{
		return FREQUENCIES[hdata.h_version][hdata.h_sample_frequency];
	}

	// bits per second
	public static int bitrate(MP3HeaderData hdata)
	{
		int lsf = hdata.h_version == MPEG1 ? 0 : 1;
		return BITRATES[lsf][hdata.h_layer - 1][hdata.h_bitrate_index] * 1000;
	}
}
