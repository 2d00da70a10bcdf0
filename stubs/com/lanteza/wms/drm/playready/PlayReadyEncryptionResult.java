// Stand-in for the media server host: plain holder of one encrypted sample's fragments and IV.
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

public class PlayReadyEncryptionResult
{
	protected PacketFragmentList fragments = new PacketFragmentList();
	protected byte[] iv = null;

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIV()
	{
		return iv;
	}
}
