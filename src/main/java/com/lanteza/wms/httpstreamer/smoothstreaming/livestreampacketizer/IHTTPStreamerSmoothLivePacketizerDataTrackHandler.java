package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Handed to the packetizer by a caller that adds a data track: describes the track for the manifest.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	/**
	 * Read when the track is added, to describe it in the manifest.
	 */
	public SmoothStreamingDataTrack getTrackInfo();
}
