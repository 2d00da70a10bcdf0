// Stand-in for the media server host: where a playlist index or time lies in a store (store, store index, time delta in ms).
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = 0;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		return "{store:" + actualStore + " index:" + actualStoreIndex + " delta:" + delta + "}";
	}
}
