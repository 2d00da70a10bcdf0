// Stand-in for the media server host: one segment of a SMIL playlist (one <switch>), holding its renditions.
package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaListSegment
{
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();

	public void addRendition(MediaListRendition rendition)
	{
		renditions.add(rendition);
	}

	public List<MediaListRendition> getRenditions()
	{
		return renditions;
	}
}
