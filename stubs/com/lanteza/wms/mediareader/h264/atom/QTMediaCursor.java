// Stand-in for the media server host: walks the samples of a video and a sound track in time order and converts
// sample numbers and track times (track timescale) to milliseconds and 100-ns units.
package com.lanteza.wms.mediareader.h264.atom;

/**
 * Interleaves the samples of an optional video track and an optional sound track by start time.
 * getCurrentType compares the next sample of each track in milliseconds, and the sound sample is
 * picked only when it is strictly earlier; moveNextSample then advances whichever track is
 * current. getSample and the two SampleToTimecode methods store the looked-up sample description
 * in sampleDesc for getSampleDesc to return. A track with timescale 0 turns every time into 0.
 */
public class QTMediaCursor
{
	protected QTAtomtrak videoTrack = null;
	protected QTAtomtrak audioTrack = null;
	protected long videoSample = 0;
	protected long audioSample = 0;
	protected long sampleDesc = 0;

	public QTMediaCursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack)
	{
		this.videoTrack = videoTrack;
		this.audioTrack = audioTrack;
	}

	// a cursor over one (sound) track
	public QTMediaCursor(QTAtomtrak audioTrack)
	{
		this(null, audioTrack);
	}

	private static QTAtomstbl stbl(QTAtomtrak track)
	{
		return track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	private static long timescale(QTAtomtrak track)
	{
		return track == null ? 0 : track.getMdiaAtom().getTimescale();
	}

	private static long toMillis(QTAtomtrak track, long timecode)
	{
		long timescale = timescale(track);
		return timescale <= 0 ? 0 : (timecode * 1000L) / timescale;
	}

	private static long toSL(QTAtomtrak track, long timecode)
	{
		long timescale = timescale(track);
		return timescale <= 0 ? 0 : (timecode * 10000000L) / timescale;
	}

	private boolean hasVideo()
	{
		return videoTrack != null && videoSample < stbl(videoTrack).getSampleCount();
	}

	private boolean hasAudio()
	{
		return audioTrack != null && audioSample < stbl(audioTrack).getSampleCount();
	}

	// 9: the current sample is video, 8: sound, 0: at the end
	public int getCurrentType()
	{
		boolean video = hasVideo();
		boolean audio = hasAudio();
		if (video && audio)
		{
			long videoMillis = toMillis(videoTrack, stbl(videoTrack).getSampleTime(videoSample));
			long audioMillis = toMillis(audioTrack, stbl(audioTrack).getSampleTime(audioSample));
			return audioMillis < videoMillis ? 8 : 9;
		}
		return video ? 9 : (audio ? 8 : 0);
	}

	private QTAtomtrak currentTrack()
	{
		int type = getCurrentType();
		return type == 9 ? videoTrack : (type == 8 ? audioTrack : null);
	}

	// the number of the current sample in its track
	public long getSample()
	{
		int type = getCurrentType();
		long sample = type == 9 ? videoSample : (type == 8 ? audioSample : -1);
		if (sample >= 0)
			sampleDesc = stbl(currentTrack()).getSampleDesc(sample);
		return sample;
	}

	public long getFileLoc()
	{
		QTAtomtrak track = currentTrack();
		return track == null ? -1 : stbl(track).getSampleOffset(getSample());
	}

	public long getSize()
	{
		QTAtomtrak track = currentTrack();
		return track == null ? 0 : stbl(track).getSampleSize(getSample());
	}

	public void moveNextSample()
	{
		int type = getCurrentType();
		if (type == 9)
			videoSample++;
		else if (type == 8)
			audioSample++;
	}

	public boolean isAtEnd()
	{
		return !hasVideo() && !hasAudio();
	}

	public void rewind()
	{
		videoSample = 0;
		audioSample = 0;
	}

	// sample description (0-based) of the sample last looked at
	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public long getAudioSampleCount()
	{
		return audioTrack == null ? 0 : stbl(audioTrack).getSampleCount();
	}

	public long getAudioTimescale()
	{
		return timescale(audioTrack);
	}

	public long videoSampleToTimecode(long sample)
	{
		sampleDesc = stbl(videoTrack).getSampleDesc(sample);
		return stbl(videoTrack).getSampleTime(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		sampleDesc = stbl(audioTrack).getSampleDesc(sample);
		return stbl(audioTrack).getSampleTime(sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return toMillis(videoTrack, timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return toMillis(audioTrack, timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return toSL(videoTrack, timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return toSL(audioTrack, timecode);
	}

	public int getVideoKeyFrameCount()
	{
		return videoTrack == null ? 0 : stbl(videoTrack).getSyncSampleCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return videoTrack == null ? -1 : stbl(videoTrack).getSyncSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return videoTrack == null ? 0 : stbl(videoTrack).getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audioTrack == null ? 0 : stbl(audioTrack).getTotalSize();
	}
}
