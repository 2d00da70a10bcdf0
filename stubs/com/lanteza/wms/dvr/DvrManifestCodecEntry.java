// Stand-in for the media server host: plain manifest codec entry (the codecs in use from a start time on).
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrManifestCodecEntry
{
	protected long startTimecode = 0;
	protected MediaCodecInfoVideo videoCodec = null;
	protected MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(long startTimecode, MediaCodecInfoVideo videoCodec, MediaCodecInfoAudio audioCodec)
	{
		this.startTimecode = startTimecode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
}
