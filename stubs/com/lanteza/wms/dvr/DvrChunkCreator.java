// Stand-in for the media server host: ids of the uuid boxes a DVR chunk creator writes (no recorder here).
package com.lanteza.wms.dvr;

public class DvrChunkCreator
{
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = new byte[16];
	public static final byte[] CODEC_INFO_GUID_BYTES = new byte[16];
}
