// Stand-in for the media server host: one media sample as the fragment writer sees it (timecode and CTS in track units).
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public long getTimecode();

	public int getCTTS();

	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
