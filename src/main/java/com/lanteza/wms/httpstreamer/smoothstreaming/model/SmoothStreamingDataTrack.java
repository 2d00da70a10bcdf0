package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A data track of a live stream as a data track handler describes it for the manifest.
 */
public class SmoothStreamingDataTrack
{
	protected String type = null;
	protected String subType = null;
	protected String name = null;
	protected String language = null;
	/**
	 * Starts empty rather than null, so a track without quality levels still yields a list.
	 */
	protected List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	/**
	 * Returns the track's own list, not a copy, so changes made through it change this track.
	 */
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
