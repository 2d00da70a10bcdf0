// Stand-in for the media server host: plain holder of one rendition of a SMIL playlist (type 8 audio, 9 video).
package com.lanteza.wms.medialist;

public class MediaListRendition
{
	protected String name = null;
	protected int type = 9;
	protected int bitrateTotal = 0;
	protected int bitrateAudio = 0;
	protected int bitrateVideo = 0;
	protected long playStart = 0;
	protected long playDuration = 0;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean audioOnly = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getBitrateTotal()
	{
		return bitrateTotal;
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		this.bitrateTotal = bitrateTotal;
	}

	public int getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public int getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	// the host's flag for an audio-only entry of a multi-bitrate set; standard SMIL has no such mark, so it stays false
	public boolean isWowzaAudioOnly()
	{
		return audioOnly;
	}
}
