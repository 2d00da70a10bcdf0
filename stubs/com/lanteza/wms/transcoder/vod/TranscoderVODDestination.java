// Stand-in for the media server host: plain holder of one destination of a transcoder VOD session.
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

public class TranscoderVODDestination
{
	protected TranscoderStreamDestination streamDestination = null;
	protected TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;
	protected boolean audioOnly = false;

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public void setStreamDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public void setVideoFrameSizeHolder(TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(boolean audioOnly)
	{
		this.audioOnly = audioOnly;
	}
}
