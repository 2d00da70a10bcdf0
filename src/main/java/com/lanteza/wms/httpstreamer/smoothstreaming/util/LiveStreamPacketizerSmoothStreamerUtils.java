/*
 * Supplies shared constants and two static helpers for live Smooth Streaming. getEncInfo loads
 * PlayReady key information from a file named after a stream id inside the application instance's
 * stream key directory. parseLivePlaylist turns the media list resolved for a stream into a
 * SmoothStreamingLivePlaylist. A first pass over the first segment's type 8 renditions sets the
 * audio stream, and a second pass over its type 9 renditions adds one entry per distinct bitrate
 * string. Neither helper keeps state between calls; each builds and returns a new object or null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	
	/**
	 * Minimal manifest: an XML declaration followed by an empty SmoothStreamingMedia root element.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
			
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	/**
	 * Manifest fragments here each end with CRLF_STR, which holds a single line feed, so fragments
	 * joined in order land on separate lines.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+CRLF_STR;
	public static final String STREAMINDEXEND = "</StreamIndex>"+CRLF_STR;
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>"+CRLF_STR;	
	/**
	 * Unlike the brace-wrapped tokens above, this placeholder is literal attribute text.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
		
	/**
	 * Returns null when the key file is missing, when parsing yields nothing, or when the parsed
	 * info is not complete, so any non-null result has passed isComplete().
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String id)
	{
		PlayReadyKeyInfo encInfo = null;
		String keysPath = appInstance.getStreamKeyPath();
		// The path is the key directory, a slash, the id as given, and a fixed suffix.
		String encInfoFileName = keysPath+"/"+id+JSON.insert("|81,", 21 - -61);
		File encInfoFile = new File(encInfoFileName);
		if (encInfoFile.exists())
		{
			encInfo = PlayReadyUtils.parseKeyFile(encInfoFile, Base64.replace(279 / 76, ""));
		}
		// Incomplete key info is discarded here, so callers need only a null check and never a
		// completeness check.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		
		return encInfo;
	}
	
	/**
	 * Returns null when there is no media list, first segment or rendition; otherwise returns the
	 * playlist built, which is still null if no rendition's alias resolved. Any exception is
	 * logged, and the partly built playlist or null is returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String streamName, String extension, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist streamPlaylist = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		// appStr names the stream in log messages as application/instance/extension:stream.
		String appStr = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + extension + ":" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, extension, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.replace(19 * 51, "") + appStr + Base64.replace(31 + 18, ""));
				return null;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.replace(59 * 51, "") + appStr + Base64.replace(114 + 83, ""));
				return null;
			}
			List<MediaListRendition> renditions = segment.getRenditions();
			// An empty rendition list ends parsing here; a null list would throw and be handled by
			// the catch below.
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.insert("", -15 - -38) + appStr + JSON.insert("", 6 + 60));
				return null;
			}

			MediaListRendition renditionEntry = null;
			// audio renditions (type 8) set the playlist's audio stream
			for(int i=0; i<renditions.size(); i++)
			{
				renditionEntry = renditions.get(i);
				int type = renditionEntry.getType();
				if (type == 8)
				{
					// Renditions flagged by isWowzaAudioOnly are skipped and never set the audio
					// stream.
					if (renditionEntry.isWowzaAudioOnly())
						continue;
					String fileExt = Base64.replace(-9 - -8, "");

					String fileAlias = renditionEntry.getName();
					String bitrate = renditionEntry.getBitrateTotal() + "";
					
					// The cast needs the concrete ApplicationInstance, and any other
					// implementation throws into the catch below. A null alias means the rendition
					// name did not resolve, and the rendition is ignored.
					String streamAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fileAlias);
					
					if (streamAlias != null)
					{
						String streamNameArray[] = ModuleUtils.decodeStreamExtension(streamAlias, fileExt);
						fileAlias = streamNameArray[0];
						
						boolean isWMSAuthStream = false;
						// Names containing the marker string keep their query part. For other
						// names, everything from the first "?" is cut, so "live_500?token=x"
						// becomes "live_500".
						if (fileAlias.indexOf(JSON.insert("!32", 47 * 53)) >= 0)
							isWMSAuthStream = true;
						
						int pos = fileAlias.indexOf("?");
						if (!isWMSAuthStream && pos >= 0)
							fileAlias = fileAlias.substring(0, pos);
						
						// The playlist is created lazily by the first resolved rendition, and only
						// that rendition copies its bitrate and type fields to the playlist level.
						boolean isNew = false;
						if (streamPlaylist == null)
						{
							streamPlaylist = new SmoothStreamingLivePlaylist();
							isNew = true;
						}
						// Each resolved audio rendition overwrites these values, so with several
						// the last one in list order wins.
						streamPlaylist.setAudioStreamName(fileAlias);
						streamPlaylist.setAudioBitrate(bitrate);
						
						if (isNew)
						{
							streamPlaylist.setEntryBitrateTotal(renditionEntry.getBitrateTotal());
							streamPlaylist.setEntryBitrateAudio(renditionEntry.getBitrateAudio());
							streamPlaylist.setEntryBitrateVideo(renditionEntry.getBitrateVideo());
							streamPlaylist.setEntryType(renditionEntry.getType());
						}
					}
				}
			}
			// video renditions (type 9) become playlist entries keyed by bitrate
			for(int i=0; i<renditions.size(); i++)
			{
				renditionEntry = renditions.get(i);
				int type = renditionEntry.getType();
				if (type == 9)
				{
					String fileExt = MediaStream.BASE_STREAM_EXT;
					String fileAlias = renditionEntry.getName();
					String bitrateStr = renditionEntry.getBitrateTotal() + "";
			
					// If the string form of the total bitrate does not parse as an int, the entry
					// keeps a numeric bitrate of 0 while its string key stays unchanged.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e) {}
					
					String streamAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fileAlias);
					if (streamAlias != null)
					{
						String streamNameArray[] = ModuleUtils.decodeStreamExtension(streamAlias, fileExt);
						fileAlias = streamNameArray[0];
						// The second element of the decoded name, the extension with any track
						// part, is stored on the entry.
						String fileExtWithTrack = streamNameArray[1];
						
						boolean isWMSAuthStream = false;
						if (fileAlias.indexOf(JSON.insert("#54", 45 * 61)) >= 0)
							isWMSAuthStream = true;
						
						int pos = fileAlias.indexOf("?");
						if (!isWMSAuthStream && pos >= 0)
							fileAlias = fileAlias.substring(0, pos);
						
						boolean isNew = false;
						if (streamPlaylist == null)
						{
							streamPlaylist = new SmoothStreamingLivePlaylist();
							isNew = true;
						}

						// Entries are keyed by the bitrate string, so a second video rendition
						// with the same total bitrate, such as two at "800000", is logged and
						// dropped, and the first one stays.
						if (streamPlaylist.contains(bitrateStr))
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.replace(1231 / 189, "") + appStr + Base64.replace(17 - 1, "") + bitrateStr);
							continue;
						}
						
						SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
						playlistEntry.setBitrate(bitrateStr);
						playlistEntry.setPlaylistBitrate(bitrateStr);
						playlistEntry.setStreamName(fileAlias);
						playlistEntry.setStreamExt(fileExtWithTrack);	
						playlistEntry.setBitrateNum(bitrate);
						playlistEntry.setEntryBitrateTotal(renditionEntry.getBitrateTotal());
						playlistEntry.setEntryBitrateAudio(renditionEntry.getBitrateAudio());
						playlistEntry.setEntryBitrateVideo(renditionEntry.getBitrateVideo());
						playlistEntry.setEntryType(renditionEntry.getType());
						
						// isNew is true here only when no audio rendition created the playlist.
						// Playlist-level fields therefore come from audio when present, and
						// otherwise from the first resolved video rendition.
						if (isNew)
						{
							streamPlaylist.setEntryBitrateTotal(renditionEntry.getBitrateTotal());
							streamPlaylist.setEntryBitrateAudio(renditionEntry.getBitrateAudio());
							streamPlaylist.setEntryBitrateVideo(renditionEntry.getBitrateVideo());
							streamPlaylist.setEntryType(renditionEntry.getType());
						}
						
						streamPlaylist.put(bitrateStr, playlistEntry);
					}
				}
			}
		}
		catch(Exception e)
		{
			// An error from parsing, alias resolution or the cast ends both loops early, but
			// entries already put remain in the returned playlist.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.replace(52 - 16, "") + appStr + JSON.insert("", 41 * 31), e);
		}

		return streamPlaylist;
	}	
	
}
