// Stand-in for the media server host: the parameter sets taken out of an avcC record.
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
