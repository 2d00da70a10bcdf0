// Stand-in for the media server host: plain holder of a transcoder destination's audio and video settings.
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestination
{
	protected TranscoderStreamDestinationAudio audio = null;
	protected TranscoderStreamDestinationVideo video = null;

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
}
