// Stand-in for the media server host: one trak box of an MP4 file (org.mp4parser).
package com.lanteza.wms.mediareader.h264.atom;

import org.mp4parser.boxes.iso14496.part12.TrackBox;

public class QTAtomtrak
{
	protected QTAtommdia mdiaAtom = null;

	public QTAtomtrak(TrackBox trackBox)
	{
		this.mdiaAtom = new QTAtommdia(trackBox);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	// the stand-in host reads clear samples only: no track carries PlayReady sample encryption data
	public boolean isPlayReadySampleInfo()
	{
		return false;
	}
}
