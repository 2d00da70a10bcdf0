/*
 * Contract for a reader that indexes one media file into Smooth Streaming fragments and serves
 * them. It is set up with init and open, each given a base path and a stream name. Entries of type
 * HTTPStreamerSmoothStreamerIndexEntry pass through indexEntry and come back into the audio and
 * video fragment getters. The getters also take a timecode and a bitrate.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A media reader that indexes a file into Smooth Streaming fragments and reads them.
 */
public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String streamName);

	public void open(String basePath, String streamName);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int bitrate);

	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int bitrate);

	/**
	 * The reader keeps the major and minor version numbers and the smooth audio and video flags as
	 * separate settable values.
	 */
	public int getSmoothStreamingMediaMajorVersion();

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public int getSmoothStreamingMediaMinorVersion();

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean isSmoothVideo);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean isSmoothAudio);

	public IHTTPStreamerSession getHttpStreamerSession();

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
