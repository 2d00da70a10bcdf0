// Stand-in for the media server host: plain live receiver base (the stream and the fill levels of the audio, video and data buffers).
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public class NullLiveReceiver
{
	protected IMediaStream stream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void close()
	{
	}

	public void resetTimecodes()
	{
	}
}
