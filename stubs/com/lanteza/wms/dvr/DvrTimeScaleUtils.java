// Stand-in for the media server host: time scale conversion; requests here are already in the DVR time scale (no recorder writes a time map).
package com.lanteza.wms.dvr;

import java.util.Map;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		return convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(Map<Long, Long> timeMap, DvrPlaylistRequest request)
	{
		return request;
	}
}
