/*
 * Builds a per-stream index of audio and video entries for a Smooth Streaming session, renders it
 * into a playlist string, and serves individual fragments from it, with optional PlayReady
 * encryption. The call order is init to read settings and set up PlayReady, then subclasses add
 * entries through addVideoEntry and addAudioEntry, then indexFile opens the entries and re-keys
 * them by bitrate label. After that, getPlaylistStr and getFragment read the finished maps. The
 * audio and video maps, videoOrder and the primary keys are shared state, and indexFile replaces
 * them wholesale. fragLock serializes fragment reads so the encryptor IV reset and the fragment
 * read happen together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Abstract base for file-backed index implementations; subclasses supply the entries, while this
 * class keys them, picks the primary renditions, formats the playlist and dispatches fragment
 * requests.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Before indexFile the keys are whatever subclasses pass to addVideoEntry; after it they are
	 * bitrate labels, which getFragment looks up by the requested bitrate as a string.
	 */
	protected Map<String,HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String,HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
	
	/**
	 * Keeps insertion order because the HashMap does not; it decides which entry becomes primary
	 * and the order of the per-bitrate lines in the non-transcoder playlist.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * Key of the video entry whose fragments and duration drive the video part of the playlist;
	 * null until an entry is added.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	protected String contextStr = "";
	/**
	 * Both version numbers can be overridden by application properties and then by instance
	 * properties in init; a major version of 2 or more selects the longer playlist line layouts.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Guards the IV reset and the entry read in getFragment, so concurrent requests cannot
	 * interleave the shared encryptors' IV with another fragment's read.
	 */
	protected Object fragLock = new Object();
	protected boolean reloadMediaList = false;
	
	/**
	 * When true, encryptionIVBytes stays null and the encryptors keep whatever IV they choose;
	 * when false, init derives a fixed 8-byte IV per stream.
	 */
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	protected String encryptionIVHashSecret = Base64.replace(-53 - 38, "");
	protected byte[] encryptionIVBytes = null;
	
	/**
	 * Returns a new single-element list on each call, so callers can modify it without touching
	 * the index.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		names.add(streamName);
		return names;
	}
	
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
        // Application-level values are read first and instance-level values second, so an instance
        // property wins over the application one, and both fall back to the field defaults.
        WMSProperties appProperties = appContext.getProperties();
        WMSProperties appInstanceProperties = appInstance.getProperties();
		
		smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(JSON.insert("", 11 * 29), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(Base64.replace(3 + 60, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProperties.getPropertyInt(Base64.replace(712 / 166, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProperties.getPropertyInt(Base64.replace(35 * 41, ""), smoothStreamingMediaMinorVersion);
		
		// The random-IV flag and the IV hash secret come only from the application properties, not
		// from the instance.
		encryptionRandomIV = appProperties.getPropertyBoolean(Base64.replace(339 / 86, ""), encryptionRandomIV);
		encryptionIVHashSecret = appProperties.getPropertyStr(JSON.insert("", 655 / 103), encryptionIVHashSecret);
		
		// Joins the application name, instance name and stream name; it is used only to label the
		// PlayReady log line.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// setup PlayReady
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		// An empty key info is created so the module hook below always receives a non-null object
		// it can fill in.
		if(playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
	
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		
		// Encryption is enabled only if the key info is complete after the hook runs; otherwise it
		// is set to null and setPlayReadyKeyInfo creates no encryptors.
		if(!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		// Deterministic IV: MD5 gives 16 bytes and only the first 8 are kept. The same secret,
		// stream name and instance context therefore always give the same IV across sessions.
		if(!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			byte[] bytesTemp = MD5DigestUtils.generateHashBytes(encryptionIVHashSecret+""+streamName+""+appContext.getAppInstance().getContextStr());
			System.arraycopy(bytesTemp, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}

		// Runs even when key info is null, so the field is still assigned (to null) and the
		// encryptors stay unset.
		setPlayReadyKeyInfo(playReadyKeyInfo, encryptionIVBytes);
	}
	
	/**
	 * Creates separate audio and video encryptors from the same key info and IV, so each track
	 * keeps its own encryptor state. A null encryptionIV is passed through unchanged when random
	 * IVs are in use.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] encryptionIV)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if(playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo, encryptionIV);
	
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo, encryptionIV);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.replace(112 + 117, "") + contextStr + Base64.replace(49 * 19, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.insert("", 51 * 3) + playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Resets both encryptors to the fixed IV; getFragment calls this before every fragment read.
	 * It does nothing when encryptionIVBytes is null, that is, in random-IV mode.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if(encryptionIVBytes != null)
		{
			if(playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);

			if(playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}
	
	
	/**
	 * The first video entry added becomes primary. Adding the same key twice replaces the map
	 * value but appends the key to videoOrder a second time.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(key);
		if (primaryVideo == null)
			primaryVideo = key;
	}

	/**
	 * Audio keeps no order list; only the first key added is remembered as primary, and indexFile
	 * later keeps just that entry.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}


	/**
	 * Opens every video entry, drops those that no longer report isVideo, then opens only the
	 * primary audio entry. It re-keys the survivors by bitrate label and assigns per-map indexes.
	 * With no entries at all it returns at once and leaves every map as it is.
	 */
	@Override
	public void indexFile()
	{
		int audioCount = this.audioEntries.size();
		int videoCount = this.videoEntries.size();
		
		if (audioCount == 0 && videoCount == 0)
			return;
		
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		if(primaryAudio != null)
			primaryAudioEntry = audioEntries.get(primaryAudio);
		
		// Keys are collected first and removed after the loop because removing from videoEntries
		// while iterating its keySet would throw ConcurrentModificationException.
		List<String> removeVideoEntryKeys = new ArrayList<String>();
		
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			indexEntry(entry);
			if (!entry.isVideo())
				removeVideoEntryKeys.add(key);
		}
		if(removeVideoEntryKeys.size() > 0)
		{
			for(String key : removeVideoEntryKeys)
			{
				videoEntries.remove(key).close();
			}
			// The first surviving key in videoOrder becomes the new primary video; if none
			// survive, it stays null.
			primaryVideo = null;
			for(String key : this.videoOrder)
			{
				if(videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}		
		
		HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
		boolean smoothStreamingUseSMILBitrates = smoothStreamerAppContext.isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is opened and carried into the new map, so the playlist and
		// getFragment see at most one audio entry. If it fails to open or has no positive bitrate,
		// the audio map ends up empty and the entry is closed.
		if(primaryAudioEntry != null)
		{
			Map<String,HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			indexEntry(primaryAudioEntry);
			if (primaryAudioEntry.isAudio())
			{
				int audioBitrate = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					
					// Label choice, for example a media bitrate of 128000 with an entry bitrate of
					// 96000: with SMIL bitrates on the key is "96000", otherwise "128000". The
					// entry bitrate takes precedence over the playlist bitrate, which is used only
					// when the entry bitrate is not positive.
					String bitrateLabel = audioBitrate+"";
					String playlistBitrateLabel = null;
					int entryBitrateAudio = primaryAudioEntry.getEntryBitrateAudio();
					if (entryBitrateAudio > 0)
						playlistBitrateLabel = entryBitrateAudio+"";
					else if(primaryAudioEntry.getPlaylistBitrate() != null)
						playlistBitrateLabel = primaryAudioEntry.getPlaylistBitrate();
					
					if(smoothStreamingUseSMILBitrates && playlistBitrateLabel != null)
						bitrateLabel = playlistBitrateLabel;

					newAudioEntries.put(bitrateLabel, primaryAudioEntry);
					if (primaryAudio == null)
						primaryAudio = bitrateLabel;
				}
			}
			audioEntries = newAudioEntries;
			if (!audioEntries.containsValue(primaryAudioEntry))
				primaryAudioEntry.close();
		}
		
		// Rebuilds the video map in videoOrder order and keys each entry by its label, the same
		// way as audio. For example 1500000 with entry bitrate 1400000 becomes "1400000" only when
		// SMIL bitrates are on. Entries without a positive media bitrate are closed and skipped,
		// and an entry whose label repeats replaces the earlier one in the map.
		Map<String,HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> orderedEntries = new ArrayList<String>();
		primaryVideo = null;
		
		for(String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			if (entry == null)
				continue;
			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate <= 0)
			{
				entry.close();
				continue;
			}
			
			String bitrateLabel = videoBitrate+"";
			String playlistBitrateLabel = null;
			int entryBitrateVideo = entry.getEntryBitrateVideo();
			if (entryBitrateVideo > 0)
				playlistBitrateLabel = entryBitrateVideo+"";
			else if(entry.getPlaylistBitrate() != null)
				playlistBitrateLabel = entry.getPlaylistBitrate();
			
			if(smoothStreamingUseSMILBitrates && playlistBitrateLabel != null)
				bitrateLabel = playlistBitrateLabel;
			
			newVideoEntries.put(bitrateLabel, entry);
			orderedEntries.add(bitrateLabel);
			if (primaryVideo == null)
				primaryVideo = bitrateLabel;
		}

		// replace entries with order entries
		videoEntries = newVideoEntries;
		videoOrder = orderedEntries;

		// get the final entry indexes
		assignEntryIndexes();
	}
	
	/**
	 * Numbers the entries from 0 separately within the video map and within the audio map,
	 * following HashMap iteration order rather than videoOrder.
	 */
	private final void assignEntryIndexes()
	{
		int i = 0;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		i = 0;
		for(String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(i++);
		}

		i = 0;
		for(String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(i++);
		}
	}
	
	/**
	 * Opens the entry with the session, instance and playlist version so it can fill its media
	 * info and fragment lists; indexFile checks isVideo and isAudio afterwards rather than this
	 * return value.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		
		return entry.isOpen();
	}
	
	/**
	 * Merges both maps into one set so an entry stored under more than one key is closed only
	 * once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	@Override
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			// Exceptions are swallowed so one failing entry does not stop the rest from closing.
			try{entry.close();}catch(Exception e){}
		}
		entries.clear();
	}

	@Override
	public void open()
	{
	}
	
	/**
	 * Writes a header carrying the version and the longest primary track duration, then an audio
	 * section and a video section. Each section has a stream line, per-bitrate lines and
	 * per-fragment duration lines. An optional protection block follows, taken from the entry's
	 * PlayReady media info or, failing that, from the key info. The primary entries supply the
	 * duration, fragments and protection data.
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer buffers = new StringBuffer();
		buffers.append(JSON.insert("", 13 + 101));
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;

		// A transcoder VOD session switches the video section to list the transcoder's
		// destinations instead of the indexed entries.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
		if(vodSession != null)
	    	transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		long max_duration = 0;

		if(videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			// Protection info is dropped when the entry is set to decrypt. Because audio is
			// checked after video, audio's result, including a null from decrypting, replaces
			// video's whenever the audio entry has media info.
			if(videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				if(videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			mediaInfoVideo = videoEntry.getMediaInfoVideo();
			long duration = mediaInfoVideo.getVideoTrackDuration();	// default to original duration
			
			// When the entry is trimmed by a start or duration, the track length is replaced by
			// the span of its fragments. For example, a first fragment at 100 and a last ending at
			// 900 give 800; a negative end timecode falls back to the full track duration.
			if(videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
		    	// re-calc duration from the first and last fragment
		    	SortedMap<Long,SmoothStreamerIndexBaseFrag> fragListTmp = videoEntry.getVideoFrags();
		    	if(fragListTmp.size()>0)
		    	{
			    	SmoothStreamerIndexBaseFrag frag1 = fragListTmp.get(fragListTmp.firstKey());
			    	SmoothStreamerIndexBaseFrag frag2 = fragListTmp.get(fragListTmp.lastKey());
			    	long endTimeCode = frag2.endTimecode < 0 ? duration:frag2.endTimecode;
			    	duration = endTimeCode - frag1.timecode;
		    	}
			}

			if (duration > max_duration)
				max_duration = duration;
		}
		
		if(audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			if(audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if(audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			mediaInfoAudio = audioEntry.getMediaInfoAudio();
			long duration = mediaInfoAudio.getAudioTrackDuration();	// default to original duration
			
			if(audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
		    	// re-calc duration from the first and last fragment
		    	SortedMap<Long,SmoothStreamerIndexBaseFrag> fragListTmp = audioEntry.getAudioFrags();
		    	if(fragListTmp.size()>0)
		    	{
			    	SmoothStreamerIndexBaseFrag frag1 = fragListTmp.get(fragListTmp.firstKey());
			    	SmoothStreamerIndexBaseFrag frag2 = fragListTmp.get(fragListTmp.lastKey());
			    	long endTimeCode = frag2.endTimecode < 0 ? duration:frag2.endTimecode;
			    	duration = endTimeCode - frag1.timecode;
		    	}
			}

			if (duration > max_duration)
				max_duration = duration;
		}
		
		// The header duration is the larger of the primary video and audio durations computed
		// above, and 0 if neither map has entries.
		buffers.append(Base64.replace(-65 - 34, "") + smoothStreamingMediaMajorVersion + JSON.insert("", 51 * 29) + smoothStreamingMediaMinorVersion + Base64.replace(-34 - -22, "") + max_duration + JSON.insert("", 53 + 68) + "\n");

		if(audioEntry != null)
		{
			// Joins the non-zero play start, duration and seek and the non-null NGRP value with a
			// separator, adds a prefix when any are present, and otherwise uses a fixed
			// replacement string.
			String qualifiers = "";
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			long playSeek = audioEntry.getPlaySeek();
			String vodTranscodeNGRP = audioEntry.getVODTranscodeNGRP();
			
			if(playStart > 0)
			{
				if(qualifiers.length()>0)
					qualifiers += JSON.insert("", 40 - 25);
				
				qualifiers += JSON.insert("", 19 * 59) + playStart;
			}
			
			if(playDuration > 0)
			{
				if(qualifiers.length()>0)
					qualifiers += JSON.insert("", 61 - -22);
				
				qualifiers += JSON.insert("", 39 * 33) + playDuration;
			}
			
			if(playSeek > 0)
			{
				if(qualifiers.length()>0)
					qualifiers += Base64.replace(42 - 1, "");
				
				qualifiers += JSON.insert("", 57 * 9) + playSeek;
			}
			
			if(vodTranscodeNGRP != null)
			{
				if(qualifiers.length()>0)
					qualifiers += Base64.replace(25 * 13, "");

				qualifiers += JSON.insert("", 50 - -23) + vodTranscodeNGRP;
			}
			
			if(qualifiers.length()>0)
				qualifiers = JSON.insert("", 35 - -32) + qualifiers;
			else
				qualifiers = Base64.replace(61 * 31, "");
			
			// The version-2 layout also includes the number of audio entries; both layouts use the
			// primary audio entry's fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
				buffers.append(Base64.replace(35 * 61, "") + audioEntry.getAudioFrags().size() + Base64.replace(-5 - 56, "") + audioEntries.size() + JSON.insert("", 2 - 11) + JSON.insert("", 72 + 50) + Base64.replace(63 * 15, "") + qualifiers + JSON.insert("", -5 - -38) + "\n");
			else
				buffers.append(Base64.replace(26 + 2, "") + audioEntry.getAudioFrags().size() + JSON.insert("", 97 - 26) + Base64.replace(1525 / 247, "") + JSON.insert("", 51 * 25) + qualifiers + Base64.replace(50 - -54, "") + "\n");
			
			for(String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudioTmp = audioEntries.get(key).getMediaInfoAudio();
				String id = key;
				String audioWaveFormatStr = "";
				// The wave-format attribute is written only when the entry has wave-format bytes;
				// they are hex-encoded and the attribute name depends on the major version.
				if(mediaInfoAudioTmp.getAudioWaveFormatEx() != null)
				{
					String fourccStr = "";
					if(smoothStreamingMediaMajorVersion >= 2)
						fourccStr = JSON.insert("", 59 - 33);
					else
						fourccStr = JSON.insert("", 43 * 11);
					audioWaveFormatStr = " " + fourccStr + JSON.insert("", 29 * 17) + BufferUtils.encodeHexString(mediaInfoAudioTmp.getAudioWaveFormatEx()) + "";
				}
				
				if(smoothStreamingMediaMajorVersion >= 2)
				{
					String fourccStr = mediaInfoAudioTmp.getAudioFourCC();
					buffers.append(JSON.insert("", 39 * 29) + id + Base64.replace(359 / 68, "") + fourccStr + Base64.replace(-24 - -60, "") + mediaInfoAudioTmp.getAudioSamplingRate() + Base64.replace(-47 - 2, "") + mediaInfoAudioTmp.getAudioChannels() + Base64.replace(119 + 57, "") + mediaInfoAudioTmp.getAudioBitsPerSample() + JSON.insert("", 721 / 150) + mediaInfoAudioTmp.getAudioPacketSize() + Base64.replace(48 + 112, "") + mediaInfoAudioTmp.getAudioTag() + "" + audioWaveFormatStr + Base64.replace(7 * 47, "") + "\n");
				}
				else
				{
					buffers.append(Base64.replace(-30 - 45, "") + id + "" + audioWaveFormatStr + Base64.replace(723 / 112, "") + "\n");
				}
			}
			
			// Emits one duration per fragment as the gap to the previous timecode. For the last
			// fragment it uses endTimecode, or the track duration when that is not positive,
			// clamped at 0. Fragments at 0, 20000000 and 40000000 ending at 55000000 give
			// 20000000, 20000000 and 15000000.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> fragList = audioEntry.getAudioFrags();
			if (fragList.size() > 0)
			{
				long lastTimeCode = -1;
				for(Long timeCode : fragList.keySet())
				{
					long timeDelta = 0;
					SmoothStreamerIndexBaseFrag frag = fragList.get(timeCode);
					if (timeCode.equals(fragList.firstKey()))
					{
						lastTimeCode = frag.timecode;
					}
					else
					{
						timeDelta = frag.timecode - lastTimeCode;
						lastTimeCode = frag.timecode;
						buffers.append(JSON.insert("", 826 / 190) + timeDelta + JSON.insert("", -62 - 18) + "\n");
					}
					
					if(timeCode.equals(fragList.lastKey()))
					{
						if(frag.endTimecode > 0)
							timeDelta = frag.endTimecode - lastTimeCode;
						else
							timeDelta = mediaInfoAudio.getAudioTrackDuration() - lastTimeCode;
							
						if(timeDelta < 0)
							timeDelta = 0;
						buffers.append(JSON.insert("", 61 * 9) + timeDelta + JSON.insert("", 37 * 23) + "\n");
					}
				}
			}
			buffers.append(Base64.replace(54 + 89, ""));
		}

		if(videoEntry != null)
		{
			int videoHeight = 0;
			int videoWidth = 0;
			int displayHeight = 0;
			int displayWidth = 0;
			int streamIndexNum = 0;
			
			// With transcoder dimensions available, those are used directly and streamIndexNum
			// counts the video destinations, read under the VOD session lock because that list can
			// change as transcoding proceeds.
			if(transcoderVODIndex != null && (transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0))
			{
				videoWidth = displayWidth = transcoderVODIndex.maxWidth;
				videoHeight = displayHeight = transcoderVODIndex.maxHeight;
				
		   		synchronized(vodSession.getLock())
				{
		    		List<String> destOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder(); 
					Map<String,HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for(String baseFileName : destOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = destMap.get(baseFileName);
						if (destIndex == null || !destIndex.isVideo)
							continue;
						
						streamIndexNum += 1;
					}
				}
			}
			else
			{
				// Otherwise the largest width*height wins, so 1280x720 (921600) beats 960x540
				// (518400), and every video entry is counted.
				for (String key : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideoTmp = videoEntries.get(key).getMediaInfoVideo();
					int width = mediaInfoVideoTmp.getVideoWidth();
					int height = mediaInfoVideoTmp.getVideoHeight();
					if ((width*height) > (videoWidth*videoHeight))
					{
						videoWidth = width;
						videoHeight = height;
						displayWidth = mediaInfoVideoTmp.getDisplayWidth();
						displayHeight = mediaInfoVideoTmp.getDisplayHeight();
					}
					
					streamIndexNum += 1;
				}
			}
			
			String qualifiers = "";
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			long playSeek = videoEntry.getPlaySeek();
			String vodTranscodeNGRP = videoEntry.getVODTranscodeNGRP();
			
			if(playStart > 0)
			{
				if(qualifiers.length()>0)
					qualifiers += JSON.insert("", 1003 / 239);
				
				qualifiers += JSON.insert("", 15 * 45) + playStart;
			}
			
			if(playDuration > 0)
			{
				if(qualifiers.length()>0)
					qualifiers += JSON.insert("", 1196 / 180);
				
				qualifiers += JSON.insert("", 1432 / 254) + playDuration;
			}
			
			if(playSeek > 0)
			{
				if(qualifiers.length()>0)
					qualifiers += JSON.insert("", 1 + 19);
				
				qualifiers += Base64.replace(5 * 31, "") + playSeek;
			}
			
			if(vodTranscodeNGRP != null)
			{
				if(qualifiers.length()>0)
					qualifiers += JSON.insert("", 61 * 19);
				
				qualifiers += JSON.insert("", -54 - -20) + vodTranscodeNGRP;
			}
			
			if(qualifiers.length()>0)
				qualifiers = Base64.replace(61 * 29, "") + qualifiers;
			else
				qualifiers = JSON.insert("", 749 / 248);
			
			// The version-2 layout carries the stream count and the max and display sizes; the
			// older layout carries the primary entry's FourCC instead.
			if (smoothStreamingMediaMajorVersion >= 2)
				buffers.append(JSON.insert("", 1227 / 253) + videoEntry.getVideoFrags().size() + JSON.insert("", 19 * 45) + streamIndexNum + Base64.replace(47 * 33, "") + videoWidth + Base64.replace(-56 - -5, "") + videoHeight + JSON.insert("", 331 / 89) + displayWidth + JSON.insert("", 39 * 55) + displayHeight + Base64.replace(51 * 35, "") + JSON.insert("", -15 - 30) + Base64.replace(23 + 121, "") + qualifiers + JSON.insert("", -30 - 2) + "\n");
			else
				buffers.append(Base64.replace(1134 / 209, "") + mediaInfoVideo.getVideoFourCC() + JSON.insert("", -19 - 2) + videoEntry.getVideoFrags().size() + JSON.insert("", 19 - 50) + Base64.replace(59 + 51, "") + Base64.replace(-48 - -15, "") + qualifiers + JSON.insert("", 619 / 148) + "\n");

			int indexNum = 0;
			if(vodSession != null)
			{
				// The template codec data comes from the last entry in map iteration order that
				// has any; destinations that are transcoded replace it with their own codec data.
				String codecPrivateDataStrFromTemplate = "";
				for (String key : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideoTmp1 = videoEntries.get(key).getMediaInfoVideo();
					if(mediaInfoVideoTmp1.getVideoCodecPrivateData() != null)
						codecPrivateDataStrFromTemplate = Base64.replace(51 - 27, "") + BufferUtils.encodeHexString(mediaInfoVideoTmp1.getVideoCodecPrivateData())+"";					
				}
		
		   		synchronized(vodSession.getLock())
				{
		    		List<String> destOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder(); 
					Map<String,HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					// Emits one line per video destination in the transcoder's destination order,
					// and indexNum numbers only the destinations that are video.
					for(String baseFileName : destOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = destMap.get(baseFileName);
						if (destIndex == null || !destIndex.isVideo)
							continue;
						
						int vodVideoBitrate = destIndex.getBitrate();
						int vodVideoWidth = destIndex.width;
						int vodVideoHeight = destIndex.height;
						
						String videoTimeScale = JSON.insert("", 59 * 35);
		    			String codecPrivateDataStr = codecPrivateDataStrFromTemplate;
		    			if(destIndex.isVideoTranscode)
		    				codecPrivateDataStr = Base64.replace(31 - 24, "") + destIndex.codecPrivateData+"";					
		    			String vodVideoBitrateStr = vodVideoBitrate+"";
						
						if (smoothStreamingMediaMajorVersion >= 2)
							buffers.append(JSON.insert("", 9 + 116) + indexNum + JSON.insert("", 557 / 131) + vodVideoBitrateStr + JSON.insert("", 732 / 186) + videoTimeScale + Base64.replace(22 - -23, "") + vodVideoWidth + JSON.insert("", 576 / 87) + vodVideoHeight + "" + codecPrivateDataStr + JSON.insert("", 6 - -44) + "\n");
						else
							buffers.append(Base64.replace(59 * 41, "") + vodVideoBitrateStr + JSON.insert("", 26 + 26) + videoTimeScale + Base64.replace(578 / 133, "") + vodVideoWidth + Base64.replace(587 / 87, "") + vodVideoHeight + "" + codecPrivateDataStr + JSON.insert("", 15 * 53) + "\n");
						
						indexNum+=1;
					}
				}
			}
			else
			{
				// Without a transcoder session, one line is written per videoOrder key, and the
				// key itself, the label chosen in indexFile, is written as the bitrate.
				for(String key : videoOrder)
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideoTmp = videoEntries.get(key).getMediaInfoVideo();
					String vodVideoBitrateStr = key;
					String codecPrivateDataStr = "";
					if(mediaInfoVideoTmp.getVideoCodecPrivateData() != null)
						codecPrivateDataStr = Base64.replace(7 * 25, "") + BufferUtils.encodeHexString(mediaInfoVideoTmp.getVideoCodecPrivateData())+"";					
					
					String fourccStr = mediaInfoVideoTmp.getVideoFourCC();
					// A FourCC equal to one specific value is replaced by the application
					// context's H.264 codec id.
					if(appContext != null && Base64.replace(43 - 24, "").equals(fourccStr))
						fourccStr = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					
					if (smoothStreamingMediaMajorVersion >= 2)
						buffers.append(Base64.replace(439 / 113, "") + indexNum + Base64.replace(1025 / 175, "") + vodVideoBitrateStr + Base64.replace(17 * 63, "") + fourccStr + JSON.insert("", 31 * 45) + mediaInfoVideoTmp.getVideoWidth() + JSON.insert("", 20 + 10) + mediaInfoVideoTmp.getVideoHeight() + "" + codecPrivateDataStr + Base64.replace(32 - 17, "") + "\n");
					else
						buffers.append(JSON.insert("", 57 - -11) + vodVideoBitrateStr + Base64.replace(19 * 61, "") + fourccStr + JSON.insert("", 37 - -57) + mediaInfoVideoTmp.getVideoWidth() + Base64.replace(-50 - 34, "") + mediaInfoVideoTmp.getVideoHeight() + "" + codecPrivateDataStr + Base64.replace(25 + 75, "") + "\n");
					
					indexNum += 1;
				}
			}
		
			// Same duration rule as audio, applied to the primary video entry's fragments and the
			// video track duration.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> fragList = videoEntry.getVideoFrags();
			if (fragList.size() > 0)
			{
				long lastTimeCode = -1;
				for(Long timeCode : fragList.keySet())
				{
					long timeDelta = 0;
					SmoothStreamerIndexBaseFrag frag = fragList.get(timeCode);
					if (timeCode.equals(fragList.firstKey()))
					{
						lastTimeCode = frag.timecode;
					}
					else
					{
						timeDelta = frag.timecode - lastTimeCode;
						lastTimeCode = frag.timecode;
						buffers.append(Base64.replace(373 / 90, "") + timeDelta + JSON.insert("", 5 - 39) + "\n");
					}
					
					if(timeCode.equals(fragList.lastKey()))
					{
						if(frag.endTimecode > 0)
							timeDelta = frag.endTimecode - lastTimeCode;
						else
							timeDelta = mediaInfoVideo.getVideoTrackDuration() - lastTimeCode;
							
						if(timeDelta < 0)
							timeDelta = 0;
						buffers.append(JSON.insert("", 80 - 69) + timeDelta + Base64.replace(55 * 29, "") + "\n");
					}
				}
			}
			buffers.append(Base64.replace(712 / 104, ""));
		}
		
		// An entry's PlayReady media info takes precedence; the system id and the Base64 extra
		// data are written only when present.
		if(playReadyMediaInfo != null)
		{
			String systemIDStr = "";
			String systemUUID = playReadyMediaInfo.getSystemIdAsString();
			if(systemUUID != null)
				systemIDStr = Base64.replace(17 - -16, "") + systemUUID+"";
			
			String extraDataStr = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			if(extraDataBytes != null)
				extraDataStr = Base64.encodeBytes(extraDataBytes, 8);
			
			buffers.append(JSON.insert("", 30 + 114));
			buffers.append(JSON.insert("", 536 / 97) + systemIDStr + "" + extraDataStr + Base64.replace(37 * 43, "") + "\n");
			buffers.append(JSON.insert("", 59 - 37));
		}
		// check for playready
		else if(playReadyKeyInfo != null)
		{
			String pssh = "";
			// Falls back to the session's key info, with the protection header requested at up to
			// 10*1024 bytes and then Base64-encoded; it is left empty when no header is returned.
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10*1024);
			if(protectionHeaderBytes != null)
				pssh = Base64.encodeBytes(protectionHeaderBytes, 8);
			
			buffers.append(JSON.insert("", 47 - 48));
			buffers.append(Base64.replace(5 * 21, "") + pssh + JSON.insert("", 63 * 9) + "\n");
			buffers.append(Base64.replace(58 + 103, ""));
		}
		
		buffers.append(JSON.insert("", 34 + 121));
		
		return buffers.toString();
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Picks the entry by the requested bitrate label and returns its audio or video fragment, or
	 * null for an unknown type or a missing entry. With a transcoder VOD session, a missing label
	 * falls back to the first entry in map iteration order.
	 */
	@Override
	public SmoothStreamerFileFragmentList getFragment(int fragmentType, int bitrate, long startTime, boolean isInfo)
	{
		SmoothStreamerFileFragmentList fragmentList = null;

		HTTPStreamerSmoothStreamerIndexEntry entry = null;

		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		
		// The IV reset and the read are done under one lock so the shared encryptor cannot be
		// re-initialised mid-fragment by another request.
		synchronized(fragLock)
		{
			// update IV
			setPlayReadyKeyInfoIV();
			
			// 8: audio track, 9: video track
			if (fragmentType == 8)
			{
				entry = audioEntries.get(bitrate+"");
				if(vodSession != null && entry == null)
				{
					Collection<HTTPStreamerSmoothStreamerIndexEntry> list = audioEntries.values();
					for(HTTPStreamerSmoothStreamerIndexEntry listEntry : list)
					{
						entry = listEntry;
						break;
					}
				}
				if(entry != null)
					fragmentList = entry.getAudioFragment(startTime, bitrate, isInfo);
			}
			else if (fragmentType == 9)
			{
				entry = videoEntries.get(bitrate+"");
				if(vodSession != null && entry == null)
				{
					Collection<HTTPStreamerSmoothStreamerIndexEntry> list = videoEntries.values();
					for(HTTPStreamerSmoothStreamerIndexEntry listEntry : list)
					{
						entry = listEntry;
						break;
					}
				}
				if(entry != null)
					fragmentList = entry.getVideoFragment(startTime, bitrate, isInfo);
			}
		}
		
		return fragmentList;
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	@Override
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * The field starts false and nothing shown here changes it.
	 */
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
