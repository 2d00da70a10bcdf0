// Stand-in for the media server host: plain holder of the key and IV an encryptor is given; encrypts nothing.
package com.lanteza.wms.drm.playready;

public class PlayReadyEncryptor
{
	protected PlayReadyKeyInfo keyInfo = null;
	protected byte[] iv = null;

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		this.keyInfo = keyInfo;
		this.iv = iv;
	}

	public void setIV(byte[] iv)
	{
		this.iv = iv;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
}
