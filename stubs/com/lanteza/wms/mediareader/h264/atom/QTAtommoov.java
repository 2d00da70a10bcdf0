// Stand-in for the media server host: an MP4 file's moov box with its video and sound tracks (org.mp4parser).
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.List;

import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SoundMediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.VideoMediaHeaderBox;

public class QTAtommoov
{
	protected List<QTAtomtrak> videoTracks = new ArrayList<QTAtomtrak>();
	protected List<QTAtomtrak> audioTracks = new ArrayList<QTAtomtrak>();

	public QTAtommoov(MovieBox movieBox)
	{
		for (TrackBox trackBox : movieBox.getBoxes(TrackBox.class))
		{
			Object mediaHeader = trackBox.getMediaBox().getMediaInformationBox().getMediaHeaderBox();
			if (mediaHeader instanceof VideoMediaHeaderBox)
				videoTracks.add(new QTAtomtrak(trackBox));
			else if (mediaHeader instanceof SoundMediaHeaderBox)
				audioTracks.add(new QTAtomtrak(trackBox));
		}
	}

	public QTAtomtrak getVideoTrack(int index)
	{
		return index >= 0 && index < videoTracks.size() ? videoTracks.get(index) : null;
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		return index >= 0 && index < audioTracks.size() ? audioTracks.get(index) : null;
	}

	// the stand-in host reads no protection header
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return null;
	}
}
