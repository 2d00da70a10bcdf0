// Stand-in for the media server host: gives a chunk entry's encryption info of a DRM type.
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int type, int index, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore)
	{
		if (entry instanceof DvrManifestChunkEntry)
			return ((DvrManifestChunkEntry)entry).getEncryptions().getEncryption(type);
		return null;
	}
}
