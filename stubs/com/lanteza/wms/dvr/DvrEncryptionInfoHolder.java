// Stand-in for the media server host: plain holder of a chunk's encryption infos by DRM type (nothing fills it).
package com.lanteza.wms.dvr;

import java.util.HashMap;
import java.util.Map;

public class DvrEncryptionInfoHolder
{
	protected Map<Integer, IDvrEncryptionInfo> encryptions = new HashMap<Integer, IDvrEncryptionInfo>();

	public IDvrEncryptionInfo getEncryption(int type)
	{
		return encryptions.get(type);
	}

	public boolean isEmpty()
	{
		return encryptions.isEmpty();
	}
}
