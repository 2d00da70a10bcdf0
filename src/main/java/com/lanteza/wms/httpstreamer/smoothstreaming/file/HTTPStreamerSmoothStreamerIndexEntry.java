/*
 * Holds one rendition of a Smooth Streaming index and owns the media reader that serves its
 * fragments. Besides the reader it keeps the stream's name, extension and bitrate labels,
 * per-track media and codec info, fragment maps and play-window values. open() builds a
 * disconnected stream, gets a reader from MediaReaderFactory for a type derived from the
 * extension, configures it, and publishes it. getAudioFragment and getVideoFragment then delegate
 * to that reader until close() clears it. The two reader fields are read and written only inside
 * mediaReaderLock, so close() can run alongside fragment requests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the rendition type the playlist indexer's video pass accepts; that indexer
	 * overwrites it with each rendition's own type (8 or 9).
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader; every access to those two fields, including open()'s
	 * publication and close()'s clearing, happens inside this monitor.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false whenever this entry's own name or extension is null, so two entries with null
	 * names are never treated as the same file; otherwise both name and extension must match
	 * exactly.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry compare)
	{
		if (this.streamName == null)
			return false;
		if (this.streamExt == null)
			return false;
		
		return (this.streamName.equals(compare.streamName) && this.streamExt.equals(compare.streamExt));
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Clears the reader fields even if baseReader.close() throws, because that exception is
	 * swallowed, so after close() isOpen() is false and fragment requests return null.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.insert("", 4 - 16), e);
		}
	}
	
	/**
	 * Only a published Smooth Streaming reader counts: a baseReader of another type leaves this
	 * false.
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return (mediaReader != null);
		}
	}

	/**
	 * Opening goes from a disconnected stream to a factory reader, then to reader setup and
	 * publication. Any exception is logged and not rethrown, so callers must check isOpen() or the
	 * video/audio flags afterwards.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int mediaMajorVersion, int mediaMinorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();
			
			WMSProperties props = new WMSProperties();
			
			MediaStreamMap streams = appInstance.getStreams();
			
			// The stream must be initialised with the application's stream map before the factory
			// call, because the reader lookup reaches the app instance and vhost through
			// stream.getStreams().
			stream = new MediaStreamDisconnected();
			
			stream.init(streams, 0, props);
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The reader type comes from this entry's extension joined to a fixed suffix, so
			// entries with different extensions can get different reader implementations.
			String packetizeType = this.streamExt+Base64.replace(6+124, "");
			
			IMediaReader baseReader = null;
			IMediaReaderSmoothStreamer mediaReader = null;
			
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), packetizeType);
			// baseReader is stored before the type check and before setup, so a concurrent close()
			// can still release it if setup is slow or fails.
			synchronized(mediaReaderLock)
			{
				this.baseReader = baseReader;
			}
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String mediaFolderPath = appInstance.getStreamStoragePath();
				
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				
				// These setters run before init and open, so the reader is configured with the
				// track flags, protocol version and session before it reads the file.
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(mediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(mediaMinorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				
				
				mediaReader.init(appInstance, stream, packetizeType, mediaFolderPath, streamName);
				mediaReader.open(mediaFolderPath, streamName);
				mediaReader.indexEntry(this);
				
				// Bitrates of 0 or less are not passed on, so a track with no known bitrate gives
				// the transcoder no source info for that track. The values are read after
				// indexEntry(this), so they are whatever the entry holds at that point.
				TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
				if (transcoderSession != null)
				{
					if (entryBitrateAudio > 0)
						transcoderSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					
					// pass the source video info to the transcoder
					if (entryBitrateVideo > 0)
						transcoderSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}

				// Both fields are published together, so isOpen() only turns true once the reader
				// is fully set up.
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
				}
			}

			// The flag is computed under the lock but acted on outside it. Clearing isVideo and
			// isAudio marks the entry as having no usable tracks when no Smooth Streaming reader
			// was obtained.
			int readerMissing = 0;
			synchronized(mediaReaderLock)
			{
				if (this.mediaReader == null)
					readerMissing = 1;
			}
			
			if (readerMissing != 0)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.replace(155/44, ""), e);
		}
	}
	
	/**
	 * Returns an empty list when the input has no fragments or the first fragment is 8 bytes or
	 * shorter. For example, fragments of 100 and 40 bytes give one 92-byte view over the first
	 * buffer at the same offset, and the 40-byte fragment is dropped.
	 */
	private final PacketFragmentList stripLeadingHeader(PacketFragmentList fragmentList)
	{
		// keep only the first fragment, minus its last 8 bytes
		PacketFragmentList fragmentListStripped = new PacketFragmentList();
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (fragments.size() > 0)
		{
			IPacketFragment firstFragment = fragments.get(0);
			if (firstFragment.getLen() > 8)
				fragmentListStripped.addPacketFragment(new PacketFragment(firstFragment.getBuffer(), firstFragment.getOffset(), firstFragment.getLen()-8));
		}
		
		return fragmentListStripped;
	}
	

	/**
	 * Returns null when the entry is not open or the reader has no fragment for segmentTime. The
	 * reader call runs under the lock, so close() cannot null the reader midway.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long segmentTime, int qualityBitrate, boolean isRequestFragmentHeader)
	{
		SmoothStreamerFileFragmentList fileFragment = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fileFragment = mediaReader.getAudioFragment(this, segmentTime, qualityBitrate);
		}

		// Stripping happens outside the lock and replaces the fragmentList of the returned object
		// in place.
		if (fileFragment != null)
		{
			if (isRequestFragmentHeader)
				fileFragment.fragmentList = stripLeadingHeader(fileFragment.fragmentList);
		}

		return fileFragment;
	}

	/**
	 * Same flow as getAudioFragment, but it calls the reader's video lookup.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long segmentTime, int qualityBitrate, boolean isRequestFragmentHeader)
	{
		SmoothStreamerFileFragmentList fileFragment = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fileFragment = mediaReader.getVideoFragment(this, segmentTime, qualityBitrate);
		}

		if (fileFragment != null)
		{
			if (isRequestFragmentHeader)
				fileFragment.fragmentList = stripLeadingHeader(fileFragment.fragmentList);
		}

		return fileFragment;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfo)
	{
		this.mediaInfoVideo = mediaInfo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfo)
	{
		this.mediaInfoAudio = mediaInfo;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so getPlaylistBitrate() never returns "".
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}
	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
}
