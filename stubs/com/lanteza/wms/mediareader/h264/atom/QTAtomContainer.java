// Stand-in for the media server host: the boxes of an MP4 file the reader keeps (its moov, read through org.mp4parser).
package com.lanteza.wms.mediareader.h264.atom;

import org.mp4parser.boxes.iso14496.part12.MovieBox;

public class QTAtomContainer
{
	protected QTAtommoov moovAtom = null;

	public QTAtomContainer(MovieBox movieBox)
	{
		this.moovAtom = new QTAtommoov(movieBox);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}
}
