package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A serialized repeater item: header bytes followed on the wire by data bytes.
 */
public class SmoothStreamingRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	/**
	 * Only header[hoffset, hoffset + hlen) goes on the wire, followed by data[doffset, doffset +
	 * dlen).
	 */
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
