// Stand-in for the media server host: a track's minf box, holding its sample table.
package com.lanteza.wms.mediareader.h264.atom;

import org.mp4parser.boxes.iso14496.part12.TrackBox;

public class QTAtomminf
{
	protected QTAtomstbl stblAtom = null;

	public QTAtomminf(TrackBox trackBox)
	{
		this.stblAtom = new QTAtomstbl(trackBox);
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
}
