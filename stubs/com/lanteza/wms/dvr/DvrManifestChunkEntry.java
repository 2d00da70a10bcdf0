// Stand-in for the media server host: plain manifest entry of one recorded chunk (its size and encryptions).
package com.lanteza.wms.dvr;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	protected int size = 0;
	protected DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrManifestChunkEntry(int type, long index, long startTimecode, long stopTimecode, int size)
	{
		super(type, index, startTimecode, stopTimecode);
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
}
