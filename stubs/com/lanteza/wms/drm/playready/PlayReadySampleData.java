// Stand-in for the media server host: plain holder of a fragment's PlayReady sample results.
package com.lanteza.wms.drm.playready;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	protected List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
	}

	/**
	 * The sample's encryption info would be read from an already protected file; the stand-in reads none.
	 */
	public void add(RandomAccessFile metaFileStream, QTAtomtrak track, long sample)
	{
	}

	public void flush()
	{
	}

	public List<PlayReadyEncryptionResult> getResults()
	{
		return results;
	}
}
