// Stand-in for the media server host: the DVR manager of one stream (its store versions).
package com.lanteza.wms.dvr;

public interface IDvrStreamManager
{
	public String getCurrentStreamVersion();

	public IDvrStreamStore getStreamStore(String streamVersion);

	public int getMinimumAvailableChunks();
}
