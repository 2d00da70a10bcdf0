// Stand-in for the media server host: what one fragment holds, as handed to the fragment writer.
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
	public long startTimecode = 0;
	public long duration = 0;
	public long lastTimecode = 0;
	public long sequenceNumber = 1;
	public long timescaleAdjust = 1;
	public boolean writeUUID = true;
	public PlayReadySampleData playReadySampleData = null;
	public long[] readAheadStartTimes = null;
	public long[] readAheadDurations = null;
}
