/*
 * Contract for the per-session index of a VOD source that a Smooth Streaming session reads from.
 * The session, application context, stream name and extension, three play range values and
 * vodTranscodeNGRP are passed to init. The index is then asked for a playlist string and for
 * fragments chosen by type, bitrate and start time. It also exposes the PlayReady key information,
 * with separate encryptors for audio and video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/**
 * The index of a VOD source (a file or a SMIL playlist) that a Smooth Streaming session serves the manifest and fragments from.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);

	public void open();

	public void indexFile();

	public void close();

	public String getPlaylistStr();

	/**
	 * The result wraps the fragment bytes in a SmoothStreamerFileFragmentList; isInfo is passed
	 * through as given.
	 */
	public SmoothStreamerFileFragmentList getFragment(int fragmentType, int bitrate, long startTime, boolean isInfo);

	public List<String> getStreamNames();

	public String getStreamName();

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public IHTTPStreamerSession getHttpStreamerSession();

	public IHTTPStreamerApplicationContext getAppContext();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);

	/**
	 * Tells the caller whether the media list is to be read again.
	 */
	public boolean isReloadMediaList();
}
