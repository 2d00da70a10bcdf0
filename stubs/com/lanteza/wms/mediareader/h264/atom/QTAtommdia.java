// Stand-in for the media server host: a track's mdia box: mdhd timescale and duration, and its minf (org.mp4parser).
package com.lanteza.wms.mediareader.h264.atom;

import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

public class QTAtommdia
{
	protected long timescale = 0;
	protected long duration = 0;
	protected QTAtomminf minfAtom = null;

	public QTAtommdia(TrackBox trackBox)
	{
		MediaHeaderBox mdhd = trackBox.getMediaBox().getMediaHeaderBox();
		this.timescale = mdhd.getTimescale();
		this.duration = mdhd.getDuration();
		this.minfAtom = new QTAtomminf(trackBox);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
}
