// Stand-in for the media server host: one run of samples the reader reads: the range asked for (sample numbers,
// 100-ns timecodes) and the packets read.
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public long startSample = 0;
	public long endSample = -1;
	public long startTimecode = 0;
	public long endTimecode = -1;
	public long lastTimecode = 0;
	public int bitrate = 0;
	public boolean successful = false;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
