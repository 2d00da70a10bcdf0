// Stand-in for the media server host: a parsed SMIL playlist, as a list of segments.
package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();

	public void addSegment(MediaListSegment segment)
	{
		segments.add(segment);
	}

	public MediaListSegment getFirstSegment()
	{
		return segments.isEmpty() ? null : segments.get(0);
	}
}
