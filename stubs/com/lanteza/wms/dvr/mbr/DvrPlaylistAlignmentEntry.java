// Stand-in for the media server host: plain alignment of one store on the playlist (playlist index = store index + indexOffset, playlist time = store time + delta ms).
package com.lanteza.wms.dvr.mbr;

public class DvrPlaylistAlignmentEntry
{
	public long indexOffset = 0;
	public long delta = 0;
}
