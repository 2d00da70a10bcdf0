/*
 * Keeps an ordered log of repeater items, giving each one a sequence number, and groups them into
 * fragments from start, packet, end and header events. A fragment moves from open, to pending once
 * its end item arrives, to completed once a header item with the same start time arrives; only
 * completed fragments count toward totalDuration. trim uses that total to keep a minimum window
 * and drops the matching items from the front of the log. Readers fetch items from a given
 * sequence onward. Every public method synchronizes on the lock supplied by the caller.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList 
{
	/**
	 * startSequence and endSequence are the sequence numbers of the fragment's start item and end
	 * item.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
	
	private Object lock = null;
	private int maxItems = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Only ever increases, even when a clear item resets the other state, so sequence numbers stay
	 * unique for the life of the list.
	 */
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	private Map<Long,FragmentHolder> pendingFragments = new HashMap<Long,FragmentHolder>();
	private int counter = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int maxItems)
	{
		this.lock = lock;
		this.maxItems = maxItems;
	}
	
	public long getRepeaterLastSeqence()
	{
		long latestSequence = -1;
		synchronized(lock)
		{
			int cnt = repeaterItems.size();
			if (cnt > 0)
				latestSequence = repeaterItems.get(cnt-1).getSequence();
		}
		return latestSequence;
	}

	/**
	 * A negative lastSequence copies every item. Otherwise copying starts at the item whose
	 * sequence equals lastSequence, found by offset from the first item. This works because
	 * sequences in the list are contiguous: if the first item is 100 and lastSequence is 103,
	 * copying starts at index 3. A lastSequence before the first item, or past the last item, adds
	 * nothing.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long lastSequence)
	{
		synchronized(lock)
		{
			if (lastSequence < 0)
				list.addAll(repeaterItems);
			else
			{
				int cnt = repeaterItems.size();
				
				if (cnt > 0)
				{
					SmoothStreamingRepeaterHolder si = repeaterItems.get(0);
					long startseq = si.getSequence();
					
					int idx = (int)(lastSequence - startseq);

					if (idx >= 0)
						for(int i=idx; i<cnt; i++)
							list.add(repeaterItems.get(i));
				}
			}	
		}
	}
	
	/**
	 * Drops the oldest completed fragments while more than minWindowFragments remain and the
	 * remaining duration would still exceed minWindowMillis, converted with MILLISTOSILVERLIGHT.
	 * It then removes repeater items up to the highest end sequence among the dropped fragments.
	 */
	public void trim(int minWindowFragments, int minWindowMillis, long now)
	{
		synchronized(lock)
		{
			if (completedFragments.size() > minWindowFragments)
			{
				int maxCount = completedFragments.size() - minWindowFragments;
				long seq = -1;
				
				for(int i=0; i<maxCount; i++)
				{
					// Always index 0, because each pass removes the head.
					FragmentHolder si = completedFragments.get(0);
					
					// For example, with totalDuration 50, a head duration of 20 and a converted
					// window of 25, the remainder of 30 is above 25, so the head fragment is
					// dropped.
					if ((totalDuration - si.duration) <= (minWindowMillis * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
						break;
					
					totalDuration -= si.duration;
					completedFragments.remove(0);
					seq = Math.max(seq, si.endSequence);
				}
				
				if (seq >= 0)
				{
					SmoothStreamingRepeaterHolder sirh = null;
					
					// Removes items until it reaches the first one past seq, then puts that item
					// back. Such an item always exists, because a fragment becomes completed only
					// when its header item arrives, and that item has a higher sequence than the
					// fragment's end item.
					do
					{
						sirh = repeaterItems.remove(0);
					}
					while (sirh.getSequence() <= seq);
					
					repeaterItems.add(0, sirh);
				}				
			}
		}
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder si)
	{
		synchronized(lock)
		{
			int repeaterType = si.getRepeaterType();
			
			// stream break: reset all fragment state
			if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				repeaterItems.clear();
				completedFragments.clear();
				totalDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			
			// This is assigned after the clear, so a clear item becomes the first entry of the new
			// log.
			si.setSequence(nextSequence++);
			repeaterItems.add(si);
			
			long streamTime = si.getStartTime();			
			switch (repeaterType)
			{
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT: // fragment start
				{
					// A start that arrives while a fragment is still open replaces the open
					// fragment; the old one is never completed.
					if (currentFragment != null)
					{	
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", 98 - 68) + streamTime);
					}
					
					currentFragment = new FragmentHolder();	
					currentFragment.startTime = streamTime;
					currentFragment.lastTime = streamTime;
					// nextSequence - 1 is the sequence just given to this start item.
					currentFragment.startSequence = (nextSequence - 1);
				}
				break;
				case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET: // fragment segment
				{
					if (currentFragment == null)
					{	
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", 89 - 33) + streamTime);
						break;
					}
					else if (currentFragment.startTime != streamTime)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(17 + 123, "") + currentFragment.startTime + "" + streamTime);
					}
					
					streamTime = si.getStartTime();
					// Forward gaps between items add to the duration, and backward gaps count as
					// zero. If the start, packet and end items all carry start time 1000 and the
					// end item's end time is 3000, the deltas are 0, 0 and 2000, for a duration of
					// 2000.
					if (currentFragment.lastTime >= 0)
					{
						long delta = streamTime - currentFragment.lastTime;
						if (delta < 0)
							delta = 0;
						currentFragment.duration += delta;
					}

					currentFragment.lastTime = streamTime;
				}
				break;
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT: // fragment end
				{
					if (currentFragment == null)
					{	
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(35 * 5, "") + streamTime);
						break;
					}
					else if (currentFragment.startTime != streamTime)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(25 * 39, "") + currentFragment.startTime + "" + streamTime);
					}

					streamTime = si.getStartTime();
					if (currentFragment.lastTime >= 0)
					{
						long delta = streamTime - currentFragment.lastTime;
						if (delta < 0)
							delta = 0;
						currentFragment.duration += delta;
						delta = si.getEndTime() - streamTime;
						if (delta < 0)
							delta = 0;
						currentFragment.duration += delta;
					}
					
					if (currentFragment.duration < 0)
						currentFragment.duration = 0;
					
					currentFragment.endTime = si.getEndTime();
					currentFragment.endSequence = (nextSequence - 1);
					// The fragment waits here, keyed by its start time, until its header item
					// arrives. A later fragment with the same start time replaces the one still
					// waiting.
					pendingFragments.put(new Long(currentFragment.startTime), currentFragment);
					currentFragment = null;
				}
				break;
				case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER: // fragment acknowledged
				{
					// A header item with no pending fragment at its start time stays in the log
					// but does not change the totals.
					FragmentHolder completedFragment = pendingFragments.remove(new Long(streamTime));
					
					if (completedFragment != null)
					{
						completedFragments.add(completedFragment);
						totalDuration += completedFragment.duration;
					}					
				}
				break;
				default:
					break;
			}
		}
		
	}
}
