// Stand-in for the media server host: plain media caster item; the id string is the stream name.
package com.lanteza.wms.mediacaster;

public class MediaCasterItem
{
	protected String name;

	public MediaCasterItem(String name)
	{
		this.name = name;
	}

	public static MediaCasterItem parseIdString(String idString)
	{
		return new MediaCasterItem(idString);
	}

	public String getName()
	{
		return name;
	}
}
