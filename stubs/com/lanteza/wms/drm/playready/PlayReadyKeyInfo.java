// Stand-in for the media server host: plain holder of a PlayReady key's id, checksum and licence URL; never complete.
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	protected int algorithmId = 0;
	protected byte[] keyId = null;
	protected byte[] checksum = null;
	protected String licenseURL = null;

	public boolean isComplete()
	{
		return false;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public String getKeyIdAsString()
	{
		return keyId == null ? null : BufferUtils.encodeHexString(keyId);
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * No protection header without a content key.
	 */
	public byte[] getProtectionHeaderBytes(int maxSize)
	{
		return null;
	}
}
