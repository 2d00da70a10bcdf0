// Stand-in for the media server host: plain holder of what a VOD transcoder reports (source info, destinations, avcC).
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	protected Object lock = new Object();
	protected List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	protected Map<TranscoderVODDestination, byte[]> videoTranscoderAVCCBytes = new HashMap<TranscoderVODDestination, byte[]>();
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected int audioBitrate = 0;
	protected int videoBitrate = 0;

	public Object getLock()
	{
		return lock;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		return vodDestinations;
	}

	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		return videoTranscoderAVCCBytes.get(vodDestination);
	}

	public void setVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination, byte[] avccBytes)
	{
		videoTranscoderAVCCBytes.put(vodDestination, avccBytes);
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		this.codecInfoAudio = codecInfoAudio;
		this.audioBitrate = audioBitrate;
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		this.codecInfoVideo = codecInfoVideo;
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	/**
	 * The transcoder would start its destinations here; the stand-in runs no transcoder.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String method)
	{
	}
}
