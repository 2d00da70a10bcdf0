// Stand-in for the media server host: an ordered list of buffer slices that together make one payload.
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected int size = 0;
	protected long startTime = 0;
	protected long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	// total number of bytes in all fragments
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	// shareBuffer: a single fragment covering its whole buffer is returned as it is, not copied
	public byte[] toByteArray(boolean shareBuffer)
	{
		if (shareBuffer && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}

		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
