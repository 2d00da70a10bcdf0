// Stand-in for the media server host: chunk packet parsing; chunks here are current-version, so there is nothing to parse or strip.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		return new ArrayList<byte[]>();
	}

	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
	}
}
