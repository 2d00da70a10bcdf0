package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * The data tracks of a live packetizer; shares the lock of the packetizer's manifest.
 */
public class SmoothStreamingDataTracks
{
	protected Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		// The lock is shared, not owned: synchronize on it along with the packetizer's manifest.
		this.lock = lock;
	}
}
