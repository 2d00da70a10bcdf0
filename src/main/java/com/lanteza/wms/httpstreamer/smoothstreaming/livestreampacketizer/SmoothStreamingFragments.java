/*
 * Keeps the stored fragments of one track in a TreeMap ordered by start timecode. A running
 * duration total sits next to the map, and every read and change of either happens inside one
 * lock. addFragment and trim keep the total equal to the sum of the stored fragment durations.
 * Readers get time ranges, fragment bytes located exactly or within a tolerance, and media info
 * taken from the newest fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stored fragments of one track (8 audio, 9 video, 18 data), keyed by start timecode (100-ns units).
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * getLock hands this object out, so callers can hold it across several calls without other
	 * threads changing the map in between.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private long duration = 0;

	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment stored again under the same start replaces the old one, and the old
			// duration is taken back out of the total so the fragment is not counted twice.
			SmoothStreamingFragment old = fragments.put(new Long(startTimecode), fragment);
			if (old != null)
				duration -= old.getDuration();
			duration += fragment.getDuration();
		}
	}

	/**
	 * Drops the oldest fragments while more than smoothBufferMinFragmentCount remain and the rest still
	 * covers smoothBufferTargetDuration; never drops one that starts at or after minLastStartTimecode.
	 */
	public void trim(long minLastStartTimecode)
	{
		synchronized(lock)
		{
			// The target is configured in ms and multiplied by 10000 into 100-ns units. Example:
			// with a 60000 ms target and forty 2 s fragments (total 800,000,000), the loop drops
			// ten fragments and stops at 600,000,000, because removing one more would leave
			// 580,000,000.
			long targetDuration = smoothBufferTargetDuration * 10000L;
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				// Fragments starting at or after minLastStartTimecode are kept even when the
				// duration rule would allow dropping them.
				if (first.getStartTimecode() >= minLastStartTimecode)
					break;
				if (duration - first.getDuration() < targetDuration)
					break;
				fragments.pollFirstEntry();
				duration -= first.getDuration();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
			duration = 0;
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			return duration;
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	/**
	 * @return {first start, last stop, duration of the last minCount fragments}, null when empty
	 */
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long lastDuration = 0;
			int count = 0;
			// The loop walks from the newest fragment backwards, so lastDuration covers at most
			// minCount fragments. With fewer fragments stored it covers all of them, and with
			// minCount 0 it is 0.
			for(SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (count >= minCount)
					break;
				lastDuration += fragment.getDuration();
				count++;
			}
			return new long[]{fragments.firstEntry().getValue().getStartTimecode(), fragments.lastEntry().getValue().getStopTimecode(), lastDuration};
		}
	}

	/**
	 * @return {start, stop} of each fragment that starts in [startTimecode, stopTimecode), going further back to give at least minCount
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized(lock)
		{
			// headMap leaves out stopTimecode itself, and each entry is inserted at the front, so
			// the list comes out in ascending order. Example: starts 0, 20, 40, 60 with range [50,
			// 70) and minCount 3 give [20, 40, 60]. Fragment 0 is skipped because three are
			// already collected and it starts before 50.
			for(SmoothStreamingFragment fragment : fragments.headMap(new Long(stopTimecode), false).descendingMap().values())
			{
				if (timeInfo.size() >= minCount && fragment.getStartTimecode() < startTimecode)
					break;
				timeInfo.add(0, new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return timeInfo;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean headerOnly)
	{
		return getFragmentBytes(timecode, headerOnly, 0);
	}

	/**
	 * The fragment that starts at timecode, or, with a tolerance (ms), the nearest one within it.
	 * With headerOnly, only its header without the 8-byte mdat header.
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean headerOnly, int toleranceMs)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(timecode));
			if (fragment == null && toleranceMs > 0)
			{
				// The tolerance is converted from ms to 100-ns units. A tie goes to the earlier
				// fragment. Example: fragments at 0 and 20,000,000, a request for 12,000,000 and
				// 1000 ms (10,000,000) give a lower gap of 12,000,000, which is too far. The
				// higher gap of 8,000,000 is within range, so the higher fragment is returned.
				long tolerance = toleranceMs * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> lower = fragments.floorEntry(new Long(timecode));
				Map.Entry<Long, SmoothStreamingFragment> higher = fragments.ceilingEntry(new Long(timecode));
				long lowerDelta = lower == null ? Long.MAX_VALUE : timecode - lower.getKey().longValue();
				long higherDelta = higher == null ? Long.MAX_VALUE : higher.getKey().longValue() - timecode;
				if (lowerDelta <= higherDelta && lowerDelta <= tolerance)
					fragment = lower.getValue();
				else if (higherDelta < lowerDelta && higherDelta <= tolerance)
					fragment = higher.getValue();
			}
		}

		if (fragment == null)
			return null;

		// Without headerOnly the caller receives the fragment's own list and not a copy.
		PacketFragmentList fragmentList = fragment.getFragmentList();
		if (!headerOnly)
			return fragmentList;

		PacketFragmentList headerList = new PacketFragmentList();
		List<IPacketFragment> parts = fragmentList.getFragments();
		if (parts.size() > 0)
		{
			IPacketFragment header = parts.get(0);
			// The header is the first part minus its trailing 8-byte mdat header. A first part of
			// 8 bytes or less, or an empty list, yields an empty list rather than null.
			if (header.getLen() > 8)
				headerList.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
		}
		return headerList;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			// The result is null when no fragments are stored or when the newest fragment carries
			// no audio info.
			return fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
