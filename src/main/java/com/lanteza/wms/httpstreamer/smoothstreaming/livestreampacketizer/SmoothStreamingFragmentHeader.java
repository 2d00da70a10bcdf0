package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * The bytes of a fragment before its media: moof and the mdat header.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Ends with the 8-byte mdat header, which getFragmentBytes cuts off for header-only requests.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
