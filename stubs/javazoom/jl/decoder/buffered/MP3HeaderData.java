// Stand-in for the media server host: the fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_version = 0;            // 0 MPEG-2, 1 MPEG-1, 2 MPEG-2.5
	public int h_layer = 0;              // 1, 2 or 3
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;   // index 0..2
	public int h_mode = 0;               // 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
}
