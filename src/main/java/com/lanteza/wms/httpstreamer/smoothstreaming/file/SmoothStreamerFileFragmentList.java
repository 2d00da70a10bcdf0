package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/**
 * The bytes of one file fragment and whether all its samples could be read.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * Starts true, so a fragment counts as complete until a reader marks a sample that failed.
	 */
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
