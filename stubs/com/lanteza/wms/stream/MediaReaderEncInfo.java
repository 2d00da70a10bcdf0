// Stand-in for the media server host: plain holder of a reader's decryption settings (none are ever set).
package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class MediaReaderEncInfo
{
	protected int encMethod = 0;
	protected PlayReadyKeyInfo playReadyDecryptorKey = null;

	public int getEncMethod()
	{
		return encMethod;
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return playReadyDecryptorKey;
	}
}
