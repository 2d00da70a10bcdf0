/*
 * Builds Smooth Streaming client manifests and media fragments from DVR recordings.
 * getAbsolutePlaylist renders a single-bitrate manifest from one store, and
 * getMultibitratePlaylist renders one from a live playlist by resolving a DVR store for each
 * bitrate; both turn manifest entries into shifted entries, then into a header, stream indexes,
 * quality levels, chunk timelines and an optional PlayReady protection header. Fragment requests
 * arrive either by playlist index, resolved through an MBR alignment, or by time. The chosen chunk
 * is then either stripped of media data or PlayReady-encrypted, and rebuilt at atom level with
 * read-ahead timing. Times are held in milliseconds and multiplied by MILLISTOSILVERLIGHT only
 * when written out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player adapter for Smooth Streaming on top of DvrPlayerAdapterBase, which supplies getEntries,
 * dvrEntriesToShiftedEntries, calcBitrate, calculateDuration, getChunkHeader and the DVR property
 * lookup used here.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Class handed to WMSLoggerFactory for every logger obtained in this adapter.
	 */
	private final static Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first argument of each log message format in this class.
	 */
	private final static Object logPrefix = Base64.replace(-9 - -44, "");
	
	/**
	 * Passed to PlayReadyUtils.encryptVideo as its clear-size argument for each video packet; it
	 * is protected, so subclasses can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	
	/**
	 * Tolerance passed to getDvrChunkNearTime when fragments are looked up by time, so a request
	 * need not hit a chunk start exactly.
	 */
	private long chunkNearTimeTolerance = 50;
	
	/**
	 * Monitor for the encryptor setup and the packet encryption blocks; both fragment methods
	 * assign a fresh object to it before they synchronize on it.
	 */
	private Object encryptionLock = new Object();
	/**
	 * Static, so it is shared by all instances; error logs for PlayReady failures are written only
	 * while it is below 8, which caps those logs at eight for the whole process.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Resolves the debug flag in three layers, each able to override the previous one: the base
	 * class value, then the application properties, then the DVR properties of the application
	 * instance. A null context or a null app instance simply stops the layering at that point.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(JSON.insert("", 793/122), debug);
			if (appContext.getAppInstance() != null)
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.replace(45 * 57, ""), debug);
		}
		return debug;

	}

	/**
	 * Renders a single-bitrate manifest from one DVR store and returns it as bytes in the platform
	 * default charset. It returns null when the store is null, the store has no video, there are
	 * no video entries, shifting yields no entries, or any step throws. Video is rendered first,
	 * then audio if present, then the optional protection header, between opening and closing
	 * template text.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appContext);
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(44 + 61, ""), logPrefix, request, dvrStore.getContextStr()));

		DvrPlayerAdapterContextSmooth ctx = getSmoothContext(appContext);

		try
		{
			// Without a request the playlist is treated as live and the codec header is looked up
			// at time zero.
			boolean isLiveRequest = true;
			long requestStart = 0;
			
			if (request != null)
			{
				// The request is converted into the store's time scale, so requestStart can be
				// compared with manifest times when the codec entry is chosen below.
				DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request);
				if (normalizedRequest != null)
					requestStart = normalizedRequest.getPlaylistStart();
				isLiveRequest = request.isLiveRequest();
			}
			
			// The manifest is written in live form only when both the request and the store are
			// live; a live request against a finished recording is rendered as on-demand.
			boolean isLive = isLiveRequest && dvrStore.isLive();

			// In the live header this value is written minus one; getLookaheadChunkCount uses the
			// same minus-one rule, so the advertised look-ahead matches the read-ahead entries put
			// into fragments.
			int minAvailableChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer sb = new StringBuffer();
			sb.append(Base64.replace(-60 - -19, "")).append("\n");

			boolean hasVideo = dvrStore.hasVideo();
			// A store without video cannot produce a manifest here, because the video stream
			// index, the duration and the protection header all come from video entries.
			if (!hasVideo)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -6 - -39), logPrefix, dvrStore));
				return null;
			}
				
			// get video
			List<DvrManifestEntry> entries = getEntries(9, dvrStore, request, true);
			if (entries == null || entries.isEmpty())
				return null;

			// get manifest codec entry at requested time to build the header info
			DvrManifestCodecEntry codecHeaderEntry = null;
			// The codec entry at the request start supplies the resolution and codec configuration
			// for both stream indexes, so a mid-recording codec change is reflected from the
			// requested point on.
			DvrManifestCodecEntry iCodecHeaderEntry = dvrStore.getManifest().getCodecEntryForTime(requestStart);
			if (iCodecHeaderEntry != null && iCodecHeaderEntry instanceof DvrManifestCodecEntry)
				codecHeaderEntry = iCodecHeaderEntry;
			// No MBR alignment is passed, so the entries are shifted for this single store only.
			List<DvrMbrShiftedEntry> videoShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, entries, request, (IDvrMbrPlaylistAlignment)null);
			if (CollectionUtils.isEmpty(videoShiftedEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(appContext))
					logDetailsWhenShiftingFails(dvrStore, entries, request, (IDvrMbrPlaylistAlignment)null);
				return null;
			}
			// Duration and window are in milliseconds and then scaled by MILLISTOSILVERLIGHT; for
			// example, a 120-second storage window gives availMs 120000, and availValue is 120000
			// times that factor.
			long durMs      = calculateDuration(videoShiftedEntries);
			long availMs    = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds());
			long durValue = LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			long availValue = LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

			durValue *= durMs;
			availValue *= availMs;

			// Live and on-demand headers use different context flags: live reads allowSeek and
			// allowPause, on-demand reads allowRewind and allowLive, and each flag picks one of
			// two template values.
			if (isLive)
			{
				String allowFFVal = "";
				String allowRewindVal = "";
				
				if (ctx.allowSeek)
					allowFFVal = JSON.insert("", 45 + 5);
				else
					allowFFVal = Base64.replace(55 * 35, "");
	
				if (ctx.allowPause)
					allowRewindVal = Base64.replace(33 - -7, "");
				else
					allowRewindVal = JSON.insert("", 1226/244);
	
				// Both header lines are filled in with the startup chunk count, stream index and
				// SECONDSTOSILVERLIGHT as time scale; the second line carries the look-ahead count
				// and the DVR window length.
				sb.append(String.format(JSON.insert("", -78 + 80), ctx.startupChunks, ctx.streamIndex, LiveStreamPacketizerSmoothStreaming.SECONDSTOSILVERLIGHT, allowFFVal, allowRewindVal));
				sb.append(String.format(Base64.replace(13 + 87, ""), minAvailableChunks - 1, availValue));
			}
			else
			{
				String canSeekVal = "";
				String canPauseVal = "";
				
				if (ctx.allowRewind)
					canSeekVal = JSON.insert("", 760/129);
				else
					canSeekVal = Base64.replace(619/128, "");
	
				if (ctx.allowLive)
					canPauseVal = JSON.insert("", 25 + 123);
				else
					canPauseVal = Base64.replace(61 * 21, "");
	
				sb.append(String.format(JSON.insert("", -23 - -5), ctx.startupChunks, ctx.streamIndex, LiveStreamPacketizerSmoothStreaming.SECONDSTOSILVERLIGHT, canSeekVal, canPauseVal));
				// On-demand output gives the total duration only when allowDvr is set; otherwise
				// it writes zero.
				sb.append(String.format(JSON.insert("", -55 - 58), ctx.allowDvr ? durValue : 0));
			}

			sb.append("\n");
			
			// average the video bitrates
			int bitrate = calcBitrate(entries);
			// A non-positive average, such as from entries without bitrate data, falls back to
			// 400000 so the quality level always gets a positive bitrate.
			if (bitrate <= 0)
			{
				bitrate = 400000;
			}

			// Render VIDEO stream
			sb.append(buildVideoStreamIndex(dvrStore, ctx, videoShiftedEntries, codecHeaderEntry, bitrate, null));
			
			if (dvrStore.hasAudio())
			{
				// get the manifest info for audio
				List<DvrManifestEntry> audioEntries = getEntries(8, dvrStore, request, true);
				List<DvrMbrShiftedEntry> audioShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, audioEntries, request, (IDvrMbrPlaylistAlignment)null);
				// average the audio bitrates
				bitrate = calcBitrate(audioEntries);
				// As for video, a non-positive audio average falls back to a fixed 12500.
				if (bitrate <= 0)
				{
					bitrate = 12500;
				}

				// Render AUDIO stream
				sb.append(buildAudioStreamIndex(dvrStore, ctx, audioShiftedEntries, codecHeaderEntry, bitrate, null));
			}

			// The protection header is added only when the first video entry carries PlayReady key
			// info; an empty string adds nothing.
			String protectionHeader = buildProtectionHeader(appContext, dvrStore, videoShiftedEntries);
			if (!StringUtils.isEmpty(protectionHeader))
				sb.append(protectionHeader);

			sb.append(Base64.replace(34 - 29, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -65 - -63), logPrefix, dvrStore.getContextStr(), sb.toString()));

			// Any exception up to here is logged with the store context and turns into a null
			// result.
			return sb.toString().getBytes();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 39 * 17), logPrefix, dvrStore.getContextStr()), ex);
		}

		return null;
	}
	
	/**
	 * Builds the PlayReady protection block from the encryption info of the first shifted video
	 * entry, using encryption type 2. It returns an empty string when there is no encryption
	 * delegate, no entries, no info, info of another type, or when fetching or encoding the header
	 * fails. In that last case the failure comes before any append, so no partial block is left.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> videoShiftedEntries)
	{
		StringBuffer sb = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(dvrStore);
		if (delegate != null && !videoShiftedEntries.isEmpty())
		{
			DvrManifestEntry firstEntry = videoShiftedEntries.get(0).entry;
			long index = firstEntry.getIndex();
			// The entry index is a long cast to int for the delegate; indexes above
			// Integer.MAX_VALUE would wrap.
			IDvrEncryptionInfo ei = delegate.getEncryptionInfo(2, (int)index, firstEntry, appContext, dvrStore);
			if (ei != null)
			{
				if (ei instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)ei;
					String customData = "";
					try
					{
						// The header bytes are requested with a 10 KB argument and Base64-encoded
						// with option 8 between the fixed template parts; a null byte array leaves
						// customData empty, and the surrounding lines are still written.
						byte[] headerData = keyInfo.getProtectionHeaderBytes(10*1024);
						if (headerData != null)
							customData = Base64.encodeBytes(headerData, 8);
						
						sb.append(Base64.replace(60 + 3, ""));
						sb.append(Base64.replace(11 - 23, "") + customData + Base64.replace( -66 -34, "")+ "\n");
						sb.append(Base64.replace(121 + 121, ""));
					}
					catch (Exception ex)
					{
						// This error log goes through the same static counter as the fragment
						// encryption errors.
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(200/66, ""), logPrefix, dvrStore.getContextStr(), index, ei, ex.getMessage(), firstEntry), ex);
							encryptionErrorCount++;
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 18 + 36), logPrefix, ei));
					ei = null;
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Converts the storage window from seconds to milliseconds, using a long multiply so large
	 * windows do not overflow int; zero or negative input means no window and gives 0. For
	 * example, 300 gives 300000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSec)
	{
		long availMs	= 0;

	        if (dvrStorageWindowSec > 0)
			availMs = dvrStorageWindowSec * 1000L;

		return availMs;
	}
	
	/**
	 * Renders a multi-bitrate manifest from a live playlist, using one DVR store per bitrate.
	 * Audio comes from a single store and is rendered before video; the first bitrate with entries
	 * supplies the video header, duration, window, chunk timeline and protection header, and every
	 * bitrate with entries adds one video quality level. Any exception is logged with the playlist
	 * id and yields an empty string rather than null.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String, String> streamPathMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String playlistId, boolean useSourceBitrate, SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			StringBuffer sb = new StringBuffer();

			boolean debug = isDebug(appContext);
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 42 + 101), logPrefix, request, appInstance.getName(), sessionInfo, playlistId));

			String dvrManagerId = sessionInfo.getDvrManagerId();
			// Stays at -1 until the first store that is used supplies it: the audio store if
			// present, otherwise the first video store with a resolved store.
			int minAvailableChunks = -1;
			DvrPlayerAdapterContextSmooth ctx = getSmoothContext(appContext);

			String defaultBaseStreamName = null;
			// Default audio bitrate when no other source gives one; the first named playlist entry
			// overrides it below.
			int defaultAudioBitrate = 12500;
			String fileName = livePlaylist.getAudioStreamName();
			// Picks the stream whose store supplies audio by default: the first entry with a
			// stream name, unless some entry's stream name equals the playlist's audio stream
			// name. For example, with entries 800000 on stream a and 400000 on stream b and audio
			// stream b, the base name becomes b while defaultAudioBitrate stays 800000, taken from
			// the first named entry.
			for (String bitrateStr : livePlaylist.getBitrates())
			{
				// Each bitrate key must parse as an int; a non-numeric key throws and the whole
				// method returns an empty string.
				int bitrate = Integer.parseInt(bitrateStr);
				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateStr);
				String streamName = entry.getStreamName();
				if (streamName == null) // a combined audio entry may not have a stream(file)
					continue;

				if (defaultBaseStreamName == null)
				{
					defaultBaseStreamName = streamName;
					defaultAudioBitrate = bitrate;
				}
				if (streamName.equals(fileName))
					defaultBaseStreamName = streamName;
			}
			
			IDvrStreamStore defaultAudioStore = null;
			// The default audio store is resolved through the stream manager and the version that
			// determineStreamVersion chooses; a missing manager or store only logs a warning and
			// leaves audioStore to be found in the loop below.
			IDvrStreamManager storeMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, defaultBaseStreamName, true);
			
			if (storeMgr == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 57 * 15), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), defaultBaseStreamName));
			}
			else
			{
				String storeVersion = determineStreamVersion(storeMgr, defaultBaseStreamName);
				defaultAudioStore = storeMgr.getStreamStore(storeVersion);
				if (defaultAudioStore == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(106 + 55, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), defaultBaseStreamName, storeVersion));
			}
				
			boolean allLive = true;
			HashMap<String, IDvrStreamStore> curStores = new HashMap<String, IDvrStreamStore>();
			IDvrStreamStore audioStore = defaultAudioStore;
			// Resolves one store per bitrate key and keeps it in curStores; bitrates whose manager
			// or store cannot be found are skipped, so curStores may hold fewer entries than the
			// playlist.
			for (String bitrateStr : livePlaylist.getBitrates())
			{
				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateStr);
				IDvrStreamStore curStore = null;
				
				String streamName = entry.getStreamName(); // baseStreamName
				storeMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, true);
				if (storeMgr == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 376/69), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}

				String storeVersion = determineStreamVersion(storeMgr, streamName);
				curStore = storeMgr.getStreamStore(storeVersion);
				if (curStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -57 + 82), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, storeVersion));
					continue;
				}

				curStores.put(bitrateStr, curStore);
				
				// A single non-live store makes the whole manifest on-demand.
				if (!curStore.isLive())
					allLive = false;
				
				// If no default audio store was resolved, the first resolved store that has audio
				// is used instead.
				if (audioStore == null && curStore.hasAudio())
					audioStore = curStore;
			}
			
			// A non-live request also forces the on-demand form, even when every store is live.
			if (request != null)
				allLive = allLive && request.isLiveRequest();
			
			long timeScale	= LiveStreamPacketizerSmoothStreaming.SECONDSTOSILVERLIGHT;
			boolean isLive	= allLive;

			long durMs		= 0;
			long availMs	= 0;
			long availValue	= 0;

			IDvrManifest audioManifest = null;
			
			StringBuffer videoHdr = new StringBuffer();
			String protectionHeader = "";
			String audioHdr = "";

			// The default audio store is used only if it actually has audio; otherwise no audio
			// stream index is written.
			if (audioStore != null && audioStore.hasAudio())
			{
				audioManifest = audioStore.getManifest();
				// Each store has its own time map, so the request is normalised against this
				// store's manifest before entries and the codec entry are looked up.
				DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(audioManifest.getTimeMap(), request);				
				List<DvrManifestEntry> entries = getEntries(8, audioStore, normalizedRequest, false);
				DvrManifestCodecEntry iCodecHeaderEntry = audioManifest.getCodecEntryForTime(normalizedRequest.getPlaylistStart());
				DvrManifestCodecEntry codecHeaderEntry = null;
				if (iCodecHeaderEntry != null && iCodecHeaderEntry instanceof DvrManifestCodecEntry)
					codecHeaderEntry = iCodecHeaderEntry;

				if (minAvailableChunks == -1)
					minAvailableChunks = audioStore.getDvrManager().getMinimumAvailableChunks();

				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 31 * 37), logPrefix, audioStore.getContextStr()));
				}
				else
				{
					// Without useSourceBitrate the advertised audio bitrate comes first from the
					// playlist's entry audio bitrate when positive, then from its audio bitrate
					// string, and only then from defaultAudioBitrate.
					int audioBitrate = defaultAudioBitrate;
					if (!useSourceBitrate)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)
							audioBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
					}
				
					// The alignment entry for the audio stream is looked up and handed to
					// buildAudioStreamIndex.
					DvrPlaylistAlignmentEntry pae = null;
					if (mbrAlignment != null)
						pae = mbrAlignment.get(audioStore.getStreamName());
					
					// Shifting uses the shared MBR alignment so audio chunk times line up with the
					// video quality levels.
					List<DvrMbrShiftedEntry> audioShiftedEntries = dvrEntriesToShiftedEntries(appContext, audioStore, entries, request, mbrAlignment);
					if (CollectionUtils.isEmpty(audioShiftedEntries) && isMbrDebugOnEmptyShiftedEntries(appContext))
						logDetailsWhenShiftingFails(audioStore, entries, request, mbrAlignment);
					
					int bitrate;
					// With useSourceBitrate the measured average wins, falling back to
					// defaultAudioBitrate when it is not positive.
					if (useSourceBitrate)
					{
						bitrate = calcBitrate(entries);
						if (bitrate <= 0)
						{
							bitrate = defaultAudioBitrate;
						}
					}
					else
						bitrate = audioBitrate;

					// Render AUDIO track header
					audioHdr = buildAudioStreamIndex(audioStore, ctx, audioShiftedEntries, codecHeaderEntry, bitrate, pae);
				}
			}

			// These hold values taken from the first bitrate that yields entries; firstChunkIndex
			// stays -1 until then.
			String chunkTimeline = "";
			long firstChunkIndex = -1;
			int qualityIndex = 0;

			IDvrManifest videoManifest = null;
			// Iterates the bitrates in the same order as the store lookup, so qualityIndex numbers
			// the rendered levels 0, 1, 2 in playlist order, skipping bitrates without a store or
			// entries.
			for (String bitrateStr : livePlaylist.getBitrates())
			{
				int bitrate = Integer.parseInt(bitrateStr);
				IDvrStreamStore curStore = curStores.get(bitrateStr);
				if (curStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(60 - 47, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}

				if (minAvailableChunks == -1)
					minAvailableChunks = curStore.getDvrManager().getMinimumAvailableChunks();

				videoManifest = curStore.getManifest();
				DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(videoManifest.getTimeMap(), request);
				List<DvrManifestEntry> entries = getEntries(9, curStore, normalizedRequest, false);
				DvrManifestCodecEntry iCodecHeaderEntry = videoManifest.getCodecEntryForTime(normalizedRequest.getPlaylistStart());
				DvrManifestCodecEntry codecHeaderEntry = null;
				if (iCodecHeaderEntry != null && iCodecHeaderEntry instanceof DvrManifestCodecEntry)
					codecHeaderEntry = iCodecHeaderEntry;
				
				// The entries list is used without a null check here, unlike the audio branch.
				if (entries.size() > 0)
				{
					if (mbrAlignment != null)
						mbrAlignment.get(curStore.getStreamName());
				
					List<DvrMbrShiftedEntry> videoShiftedEntries = dvrEntriesToShiftedEntries(appContext, curStore, entries, request, mbrAlignment);
					
					// The first chunk index of the first shifted list is recorded in the session
					// info once and not updated by later bitrates.
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(videoShiftedEntries))
					{
						firstChunkIndex = getFirstChunkIndex(videoShiftedEntries);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
					
					// Only the first rendered bitrate builds the header, duration, window,
					// timeline and protection header; later bitrates only add quality levels,
					// which relies on aligned chunk times across bitrates.
					if (videoHdr.length() == 0)
					{
					    // Render VIDEO track header
					    protectionHeader = buildProtectionHeader(appContext, curStore, videoShiftedEntries);
						// The header declares curStores.size() as the quality-level count, which
						// is the number of resolved stores.
						videoHdr.append(buildVideoStreamHeader(curStore, curStores.size(), videoShiftedEntries, codecHeaderEntry));
						videoHdr.append("\n");
						durMs    = calculateDuration(videoShiftedEntries);
						availMs	 = determineDvrWindowDuration(curStore.getDvrStorageWindowSeconds());
						// Render VIDEO track chunk times
						chunkTimeline = buildChunkTimeline(ctx, videoShiftedEntries);
					}
	
					// Render VIDEO track qualityLevel
					videoHdr.append(buildVideoQualityLevel(ctx, qualityIndex, videoShiftedEntries, codecHeaderEntry, bitrate));
					videoHdr.append("\n");
					qualityIndex++;
				}
			}
			
			// The timeline and the closing text for the video stream index are written only when
			// at least one bitrate produced entries.
			if (!StringUtils.isEmpty(chunkTimeline))
			{
				videoHdr.append(chunkTimeline);
				videoHdr.append(Base64.replace(45 * 11, ""));
				videoHdr.append("\n");
			}

			// Converts the window from milliseconds to the manifest time scale, as in the
			// single-bitrate path.
			availValue = availMs * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

			if (isLive)
			{
				String allowFFVal = "";
				String allowRewindVal = "";
				
				if (ctx.allowSeek)
					allowFFVal = JSON.insert("", -26 - 29);
				else
					allowFFVal = JSON.insert("", -44 - -10);

				if (ctx.allowPause)
					allowRewindVal = JSON.insert("", -45 - 21);
				else
					allowRewindVal = Base64.replace(203 / 53, "");

				// Same header choices as getAbsolutePlaylist, with SECONDSTOSILVERLIGHT passed as
				// timeScale.
				sb.append(String.format(JSON.insert("", 1100/180), ctx.startupChunks, ctx.streamIndex, timeScale, allowFFVal, allowRewindVal));
				sb.append(String.format(Base64.replace(33 * 51, ""), minAvailableChunks - 1, availValue));
			}
			else
			{
				String canSeekVal = "";
				String canPauseVal = "";
				
				if (ctx.allowRewind)
					canSeekVal = JSON.insert("", 10 + 101);
				else
					canSeekVal = JSON.insert("", 19 * 35);

				if (ctx.allowLive)
					canPauseVal = Base64.replace(45 - 58, "");
				else
					canPauseVal = JSON.insert("", 49 * 41);

				sb.append(String.format(Base64.replace(100 - 34, ""), ctx.startupChunks, ctx.streamIndex, timeScale, canSeekVal, canPauseVal));
				// Duration is scaled only here, and zero is written when allowDvr is off.
				sb.append(String.format(Base64.replace(914/154, ""), ctx.allowDvr ? durMs * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT : 0));
			}

			sb.append("\n");

			// Render AUDIO track header
			sb.append(audioHdr);

			sb.append(videoHdr);
			
			if (!StringUtils.isEmpty(protectionHeader))
				sb.append(protectionHeader);
			
			sb.append(JSON.insert("", 5 * 49));

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(-48 - 19, ""), logPrefix, sb.toString()));

			return sb.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 33 + 126), logPrefix, playlistId), ex);
		}

		return "";
	}


	/**
	 * Renders a complete audio stream index with one quality level and its chunk timeline, or an
	 * empty string when there are no entries. The quality level URL embeds the store's random
	 * string between two template parts.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecInfo, int bitrate, DvrPlaylistAlignmentEntry pae)
	{
		StringBuffer sb = new StringBuffer();
		int entryCount = entries.size();
		String seedStr = getStoreSmoothString(dvrStore);
		
		// The chunk count written to the index equals the number of shifted entries.
		int totalChunks = entryCount;

		if (entryCount > 0)
		{
			String qualityLevelUrl = Base64.replace(62 + 30, "") + seedStr + Base64.replace(505/76, "");
			// The 1 is the quality-level count passed to the template, since a single audio level
			// follows.
			sb.append(String.format(Base64.replace(43 * 27, ""), totalChunks, 1, qualityLevelUrl)).append("\n");

			// Render AUDIO stream qualityLevel
			sb.append(buildAudioQualityLevel(ctx, 0, entries, codecInfo, bitrate)).append("\n");
			// Render AUDIO track chunk times
			sb.append(buildChunkTimeline(ctx, entries));
			sb.append(JSON.insert("", 39 * 37)).append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * Reads the index of the first shifted entry; the caller checks that the list is not empty
	 * before calling.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> videoShiftedEntries)
	{
		return videoShiftedEntries.get(0).index;
	}
	
	/**
	 * Formats one audio quality level from the codec entry's audio codec: codec id, sample rate,
	 * channel count and codec configuration as hex. codecInfo and its audio codec must be
	 * non-null.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth ctx, int qIndex, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecInfo, int bitrate)
	{
		String ret = "";

		MediaCodecInfoAudio audioCodec = codecInfo.getAudioCodec();
		int audioCodecId = audioCodec.getCodecId();
		int sampleRate = audioCodec.getAudioSampleFrequency();
		String codecData = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
		
		// Default fourCC and audio tag, used for any codec id other than 10 or 2.
		String fourCC = JSON.insert("", 886/181);
		String audioTag = JSON.insert("", -42 - 45);
		
		if (audioCodecId == 10)
        {
            fourCC   = Base64.replace(51 * 47, "");
            audioTag = JSON.insert("", 212/34);
        }  
		else if (audioCodecId == 2)
        {
            fourCC   = JSON.insert("", 99 - 11);
            audioTag = Base64.replace(-42 - -9, "");
        }

		// Fills in index, bitrate, fourCC, sample rate, channels, tag and hex codec data, then
		// appends closing text.
		ret = String.format(Base64.replace(29 * 47, ""), qIndex, bitrate, fourCC, sampleRate, audioCodec.getAudioChannels(), audioTag, codecData);
		ret += Base64.replace(1226/227, "");

		return ret;
	}

	/**
	 * Renders a complete single-level video stream index: header with the chunk count, a level
	 * count of 1, the display size and the quality level URL, then one quality level and the chunk
	 * timeline. It returns an empty string for an empty list; codecInfo must be non-null when
	 * there are entries.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecInfo, int bitrate, DvrPlaylistAlignmentEntry pae)
	{
		StringBuffer sb = new StringBuffer();
		int entryCount = entries.size();
		String seedStr = getStoreSmoothString(dvrStore);

		if (entryCount > 0)
		{
			MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();	
			int height = videoCodec.getDisplayHeight();
			int width  = videoCodec.getDisplayWidth();

			String qualityLevelUrl = JSON.insert("", 15 * 43) + seedStr + Base64.replace(396/62, "");
			// Width and height are each passed twice to the template.
			sb.append(String.format(Base64.replace(192/41, ""), entries.size(), 1, width, height, width, height, qualityLevelUrl)).append("\n");

			// Render VIDEO qualityLevel
			sb.append(buildVideoQualityLevel(ctx, 0, entries, codecInfo, bitrate)).append("\n");
			// Render VIDEO track chunk times
			sb.append(buildChunkTimeline(ctx, entries));
			sb.append(JSON.insert("", 13 * 19)).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Renders only the opening of a multi-bitrate video stream index; the caller appends the
	 * quality levels, timeline and closing text. It returns an empty string for an empty list.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStore, int qualityLevelCount, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecInfo)
	{
		String ret = "";
		int entryCount = entries.size();
		String seedStr = getStoreSmoothString(dvrStore);

		if (entryCount > 0)
		{
			MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();	
			int height = videoCodec.getDisplayHeight();
			int width  = videoCodec.getDisplayWidth();
	
			String qualityLevelUrl = JSON.insert("", 96 + 87) + seedStr + JSON.insert("", 852/137);
			ret = String.format(JSON.insert("", 34 - 3), entryCount, qualityLevelCount, width, height, width, height, qualityLevelUrl);
		}

		return ret;
	}

	/**
	 * Formats one video quality level with the display size and the codec private data derived
	 * from the AVCC configuration. An empty list gives an empty string; otherwise codecInfo and
	 * its codec configuration must be non-null.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth ctx, int qIndex, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecInfo, int bitrate)
	{
		String ret = "";

		if (CollectionUtils.isEmpty(entries))
			return ret;
		
		if (entries.size() > 0)
		{
			MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();
			int height = videoCodec.getDisplayHeight();
			int width  = videoCodec.getDisplayWidth();
			byte[] codecConfig = videoCodec.getCodecConfig();

			String codecInfoStr = "";
			
			// If the configuration cannot be split into its parts, codecInfoStr stays empty and
			// the level is written without codec private data.
			H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (codecParts != null)
			{
				byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(codecParts);
				codecInfoStr = Base64.replace(104 - 96, "") + BufferUtils.encodeHexString(codecPrivateData) + "";
			}

			// The codec id text comes from the DVR context settings rather than from the codec
			// configuration.
			String videoCodecId = ctx.videoCodecId;

			ret = String.format(JSON.insert("", 884/208), qIndex, bitrate, videoCodecId, width, height, codecInfoStr);
			ret += JSON.insert("", -29 - 10);
		}

		return ret;
	}
	
	
	/**
	 * Writes one timeline line per shifted entry, with the start time in the manifest time scale.
	 * A duration is added to every line when allowFastForward is set, and otherwise only to the
	 * last line. For example, entries 0-2000 and 2000-4000 ms without fast forward give a line for
	 * start 0 with no duration and a line for start 2000 scaled, with duration 2000 scaled.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> entries)
	{
		StringBuffer sb = new StringBuffer();
		DvrMbrShiftedEntry entry;
		
		for (int i = 0; i < entries.size(); i++)
		{
			entry = entries.get(i);

			long duration, startTime;
			String timeStr = ""; 
			if (ctx.allowFastForward || i + 1 == entries.size())
			{
				duration = entry.stop - entry.start;
				timeStr += String.format(JSON.insert("", 55 * 55), duration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
			}
			
			startTime = entry.start * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			sb.append(String.format(Base64.replace(59 *  47, ""), startTime, timeStr)).append("\n");
		}

		return sb.toString();
	}


	/**
	 * Builds a new context from the DVR properties on every call, so property changes apply to the
	 * next request.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSmooth(props, appContext);
	}
	
	/**
	 * Serves one fragment by playlist index. The MBR alignment maps the index to the store, store
	 * index and time delta that really hold the chunk, so mbrAlignment must be non-null. With
	 * stripFlag the media data is cleared from the result; otherwise the chunk is
	 * PlayReady-encrypted when its entry carries key info. Both paths rebuild the chunk with
	 * read-ahead timing and return it as one fragment, and a missing mapping, store, chunk or
	 * entry gives null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int msgStreamId, long fragmentIndex, IDvrMbrPlaylistAlignment mbrAlignment, boolean stripFlag)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appContext);
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(31 - 49, ""), logPrefix, dvrStore.getContextStr(), msgStreamId, fragmentIndex, stripFlag));

		PacketFragmentList fragmentList = null;
		byte[] chunkBytes = null;

		DvrChunk chunk = null;
	    
		// The alignment may resolve the index to another store than dvrStore; ae.actualStore and
		// ae.actualStoreIndex are used for all further reads.
		DvrMbrAlignedEntry ae = mbrAlignment.getAlignedEntryByIndex(dvrStore, fragmentIndex);
		if (ae == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(529 / 123, ""), logPrefix, fragmentIndex, dvrStore.getStreamName()));
			return fragmentList;
		}

		if (ae.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(49 * 13, ""), logPrefix, fragmentIndex, dvrStore.getStreamName(), ae.actualStore));
			return fragmentList;
		}
		
		// Number of following chunks described in the read-ahead data: the DVR manager's minimum
		// available chunks minus one.
		int readAheadCount = getLookaheadChunkCount(dvrStore);

		chunk = ae.actualStore.getDvrChunkByIndex(msgStreamId, (int)ae.actualStoreIndex);
		DvrManifestEntry entry = ae.actualStore.getManifest().getRecordedEntryByIndex(msgStreamId, (int)ae.actualStoreIndex);
		// Offset in milliseconds between the store's own times and the aligned playlist times;
		// rebuildChunkWithOffset adds it, scaled, to the fragment start time.
		long shiftedDeltaMS = ae.delta;

		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 2 - 12), logPrefix, dvrStore.getContextStr(), entry, chunk));

		if (chunk == null || entry == null)
			return null;

		if (stripFlag)
		{
			// Chunks with a header version below 3 still contain codec configuration packets,
			// which are removed before the chunk is served.
			if (getChunkHeader(chunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
			
		    if (chunk != null && readAheadCount > 0)
		    {
                List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
                // Collects up to readAheadCount following aligned chunks; indexes without a
                // mapping, store or recorded entry are skipped, so the list may be shorter. Start
                // times get each entry's own delta, and durations are stop minus start.
                for (int i = 1; i <= readAheadCount; i++)
                {
                    DvrMbrAlignedEntry rae = mbrAlignment.getAlignedEntryByIndex(dvrStore, fragmentIndex + i);
                    if (rae == null)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 38 - 49), logPrefix, dvrStore.getContextStr(), fragmentIndex + i));
                        continue;
                    }                       
                    
                    if (rae.actualStore == null)
                        continue;                       
                    
                    // The recorded entry is cast to DvrManifestChunkEntry, so any other entry type
                    // would throw ClassCastException here.
                    DvrManifestChunkEntry rentry = (DvrManifestChunkEntry)rae.actualStore.getRecordedEntryByIndex(msgStreamId, (int)rae.actualStoreIndex);
                    if (rentry == null)
                        continue;

                    long mtstart = rentry.getStartTimecode(), mtend = rentry.getStopTimecode();
                    readAheadList.add(new DvrStartDuration(mtstart + rae.delta, mtend - mtstart));
                }
                
                // The index rewrite and time shift happen only inside this branch, so with a
                // look-ahead count of zero the chunk keeps its stored index and times. The store's
                // live flag decides whether the read-ahead atom is filled or removed.
                chunk = rebuildChunkWithOffset(msgStreamId, dvrStore.isLive(), (int)fragmentIndex, chunk, shiftedDeltaMS, readAheadList);
		    }                       
		    
			if (chunk != null)
			{
				// Stripping is done after the rebuild, so the returned bytes carry the rewritten
				// header data without the media payload.
				chunkBytes = stripChunkMediaData(chunk);			
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
			}
	
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 63 * 55), logPrefix, dvrStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));
				
			return fragmentList;
		}


		if (getChunkHeader(chunk).version < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
		
		// Only manifest chunk entries carry encryption info; other entry types are served without
		// encryption.
		DvrEncryptionInfoHolder ih = null;
		if (entry instanceof DvrManifestChunkEntry)
			ih = ((DvrManifestChunkEntry)entry).getEncryptions();
		
		PlayReadyEncryptor encryptor = null;
		encryptionLock = new Object();
		// Encryption type 2 selects PlayReady; info of another type is logged and ignored.
		if (ih != null && !ih.isEmpty())
		{
			IDvrEncryptionInfo ei = ih.getEncryption(2); // 2 for PlayReady
			if (ei != null && !(ei instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(887 / 174, ""), logPrefix, ei));
				ei = null;
			}
			
			if (ei != null && (ei instanceof PlayReadyKeyInfo))
			{
				PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)ei;
				synchronized(encryptionLock)
				{
					try
					{
				    	// If init throws, encryptor stays null and the encryption block below is
				    	// skipped.
				    	encryptor = new PlayReadyEncryptor();
						encryptor.init(keyInfo);
					}
					catch(Exception ex)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(45 * 15, ""), logPrefix, dvrStore.getContextStr(), fragmentIndex, keyInfo, ex.getMessage(), entry), ex);
							encryptionErrorCount++;
					    }
					}
				}
			}
		}
		
		if (encryptor != null)
		{
			PlayReadySampleData trakOptions = new PlayReadySampleData();
			synchronized(encryptionLock)
			{
				try
				{
					PlayReadyEncryptionResult trafResult = null;
					fragmentList = new PacketFragmentList();
					List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
					
					// Audio packets (stream id 8) and video packets (stream id 9) use different
					// encrypt calls, and video keeps a clear prefix of
					// dvrSmoothPlayReadyH264ClearSize. Other stream ids produce no result, and
					// their packets add nothing to the fragment list.
					for (byte[] rawPacket : rawPackets)
					{
						int dataOff = 0, dataSize = rawPacket.length;
						trafResult = null;
						
						if (msgStreamId == 8)
							trafResult = PlayReadyUtils.encryptAudio(encryptor, rawPacket, dataOff, dataSize);
						else if (msgStreamId == 9)
							trafResult = PlayReadyUtils.encryptVideo(encryptor, rawPacket, dataOff, dataSize, dvrSmoothPlayReadyH264ClearSize);
						
						if (trafResult != null)
						{
							fragmentList.addPacketFragments(trafResult.getFragments());
							trakOptions.add(trafResult);
						}
					}
					
					// Flushes the collected per-sample data before addPlayReadyProtection writes
					// it into the track atom.
					trakOptions.flush();
				}
				catch(Exception ex)
				{
					trakOptions = null;
					
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(820/156, ""), logPrefix, dvrStore.getContextStr(), fragmentIndex, encryptor, ex.getMessage(), entry), ex);
						encryptionErrorCount++;
				    }
					// A failure while encrypting packets aborts the whole request with null.
					return null;
				}
			}
			
			if (trakOptions != null)
			{
				try
				{
					// The encrypted fragment bytes replace the chunk's mdat data, and the
					// PlayReady atom is added to its moof.
					chunk = addPlayReadyProtection(chunk, encryptor.getKeyInfo(), trakOptions, fragmentList);
				}
				catch(Exception ex)
				{
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(47 + 88, ""), logPrefix, dvrStore.getContextStr(), fragmentIndex, encryptor, ex.getMessage(), entry), ex);
						encryptionErrorCount++;
				    }
				}
			}
		}

		// Read-ahead and offset rebuild run after encryption, so they work on the protected chunk.
		if (chunk != null && readAheadCount > 0)
		{
            List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
            for (int i = 1; i <= readAheadCount; i++)
            {
                DvrMbrAlignedEntry rae = mbrAlignment.getAlignedEntryByIndex(dvrStore, fragmentIndex + i);
                if (rae == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 119 + 112), logPrefix, dvrStore.getContextStr(), fragmentIndex + i));
                    continue;
                }                       
                
                if (rae.actualStore == null)
                    continue;                       
                
                DvrManifestChunkEntry rentry = (DvrManifestChunkEntry)rae.actualStore.getRecordedEntryByIndex(msgStreamId, (int)rae.actualStoreIndex);
                if (rentry == null)
                    continue;

                long mtstart = rentry.getStartTimecode(), mtend = rentry.getStopTimecode();
                readAheadList.add(new DvrStartDuration(mtstart + rae.delta, mtend - mtstart));
            }
            
            chunk = rebuildChunkWithOffset(msgStreamId, dvrStore.isLive(), (int)fragmentIndex, chunk, shiftedDeltaMS, readAheadList);
		} 
		
		// The fragment list built during encryption is replaced here; the encrypted payload is
		// already inside the chunk bytes, which go out as one fragment.
		if (chunk != null)
		{
			chunkBytes = chunk.getBytes();			
			fragmentList = new PacketFragmentList();
			fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
		}

		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 93 - 21), logPrefix, dvrStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));

		return fragmentList;
	}


	/**
	 * Serves one fragment by time from a single store, without MBR alignment, so no time delta or
	 * index rewrite is applied. The flow matches the by-index method: strip or encrypt, add
	 * read-ahead timing from the store's own entries, and return the chunk as one fragment, or
	 * null when no chunk or entry is found.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int msgStreamId, long startTime, boolean stripFlag)
	{
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(appContext);
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(88 + 77, ""), logPrefix, dvrStore.getContextStr(), msgStreamId, startTime, stripFlag));

		PacketFragmentList fragmentList = null;
		byte[] chunkBytes = null;

		DvrChunk chunk = null;
	    
		if (dvrStore != null)
		{
			int readAheadCount = getLookaheadChunkCount(dvrStore);

			// The chunk is found within chunkNearTimeTolerance of the requested time, while the
			// entry is looked up by exact time key; both must be found.
			chunk = dvrStore.getDvrChunkNearTime(msgStreamId, startTime, chunkNearTimeTolerance);
			DvrManifestEntry entry = dvrStore.getManifest().getRecordedEntryByTimeKey(msgStreamId, startTime);
			
			// a request at time 1 falls back to the chunk at time 0
			if (chunk == null && startTime == 1)
			{
				chunk = dvrStore.getDvrChunkNearTime(msgStreamId, 0L, chunkNearTimeTolerance);
				entry = dvrStore.getManifest().getRecordedEntryByTimeKey(msgStreamId, 0L);
			}
			
			if (chunk == null || entry == null)
				return null;
			
			if (stripFlag)
			{				
				if (getChunkHeader(chunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
    			
    			if (chunk != null && readAheadCount > 0)
    			{
    			    // Asks for readAheadCount + 1 recorded entries from startTime and drops the
    			    // first one returned, keeping the rest as read-ahead. For example, with a
    			    // look-ahead count of 2, three entries are requested and the last two are
    			    // used; with only one entry no rebuild happens.
    			    List<DvrManifestEntry> entries = dvrStore.getRecordedEntriesWithLimit(msgStreamId, startTime, readAheadCount + 1);
    			    if (entries.size() > 1)
    			    {
    			        entries = entries.subList(1, entries.size());
                        List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
    			        for (DvrManifestEntry ie : entries)
    			        {
    			            long mtstart = ie.getStartTimecode(), mtend = ie.getStopTimecode();
    			            readAheadList.add(new DvrStartDuration(mtstart, mtend - mtstart));
    			        }
    			        
    			        // Unlike the by-index path, read-ahead times are not shifted and the
    			        // fragment index is not rewritten.
    			        chunk = rebuildChunkWithReadAhead(msgStreamId, dvrStore.isLive(), chunk, readAheadList);
    			    }
    			} 
				
				if (chunk != null)
				{
					chunkBytes = stripChunkMediaData(chunk);			
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}
		
				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(841 / 194, ""), logPrefix, dvrStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));
					
				return fragmentList;
			}
			
			if (getChunkHeader(chunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
			
			DvrEncryptionInfoHolder ih = null;
			if (entry instanceof DvrManifestChunkEntry)
				ih = ((DvrManifestChunkEntry)entry).getEncryptions();
			
			PlayReadyEncryptor encryptor = null;
			// Encryption setup matches the by-index path: type 2 key info, an encryptor built
			// under encryptionLock, and null on any packet encryption failure.
			encryptionLock = new Object();
			if (ih != null && !ih.isEmpty())
			{
				IDvrEncryptionInfo ei = ih.getEncryption(2); // 2 for PlayReady
				if (ei != null && !(ei instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 247/50), logPrefix, ei));
					ei = null;
				}
				
				if (ei != null && (ei instanceof PlayReadyKeyInfo))
				{
					PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)ei;
					synchronized(encryptionLock)
					{
						try
						{
					    	encryptor = new PlayReadyEncryptor();
							encryptor.init(keyInfo);
						}
						catch(Exception ex)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(457 / 108, ""), logPrefix, dvrStore.getContextStr(), startTime, keyInfo, ex.getMessage(), entry), ex);
								encryptionErrorCount++;
						    }
						}
					}
				}
			}
			
			if (encryptor != null)
			{
				PlayReadySampleData trakOptions = new PlayReadySampleData();
				synchronized(encryptionLock)
				{
					try
					{
						PlayReadyEncryptionResult trafResult = null;
						fragmentList = new PacketFragmentList();
						List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
						
						for (byte[] rawPacket : rawPackets)
						{
							int dataOff = 0, dataSize = rawPacket.length;
							trafResult = null;
							
							if (msgStreamId == 8)
								trafResult = PlayReadyUtils.encryptAudio(encryptor, rawPacket, dataOff, dataSize);
							else if (msgStreamId == 9)
								trafResult = PlayReadyUtils.encryptVideo(encryptor, rawPacket, dataOff, dataSize, dvrSmoothPlayReadyH264ClearSize);
							
							if (trafResult != null)
							{
								fragmentList.addPacketFragments(trafResult.getFragments());
								trakOptions.add(trafResult);
							}
						}
						
						trakOptions.flush();
					}
					catch(Exception ex)
					{
						trakOptions = null;
						
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 304/83), logPrefix, dvrStore.getContextStr(), startTime, encryptor, ex.getMessage(), entry), ex);
							encryptionErrorCount++;
					    }
						return null;
					}
				}
				
				if (trakOptions != null)
				{
					try
					{
						chunk = addPlayReadyProtection(chunk, encryptor.getKeyInfo(), trakOptions, fragmentList);
					}
					catch(Exception ex)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 43 * 43), logPrefix, dvrStore.getContextStr(), startTime, encryptor, ex.getMessage(), entry), ex);
							encryptionErrorCount++;
					    }
					}
				}
			}

			if (chunk != null && readAheadCount > 0)
			{
			    // The same read-ahead collection as the strip path, applied after encryption.
			    List<DvrManifestEntry> entries = dvrStore.getRecordedEntriesWithLimit(msgStreamId, startTime, readAheadCount + 1);
			    if (entries.size() > 1)
			    {
			        entries = entries.subList(1, entries.size());
                    List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
			        for (DvrManifestEntry ie : entries)
			        {
			            long mtstart = ie.getStartTimecode(), mtend = ie.getStopTimecode();
			            readAheadList.add(new DvrStartDuration(mtstart, mtend - mtstart));
			        }
			        
			        chunk = rebuildChunkWithReadAhead(msgStreamId, dvrStore.isLive(), chunk, readAheadList);
			    }
			} 
			
			if (chunk != null)
			{
				chunkBytes = chunk.getBytes();			
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(-63 - 29, ""), logPrefix, dvrStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));

		return fragmentList;
	}

	/**
	 * Parses the chunk bytes into an atom tree, clears the data of one named child atom and
	 * serialises the tree again; the chunk object itself is left unchanged and the new bytes are
	 * returned. The named atom must exist or setData fails on null.
	 */
	private final byte[] stripChunkMediaData(DvrChunk chunk)
	{
		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atom = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom dvr = atom.getAtom(Base64.replace(55 * 23, ""));
		dvr.setData(null);
		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		chunkBytes = treeToBytes.toBytes(atom);
		return chunkBytes;
	}
	
	/**
	 * Returns a rebuilt copy of the chunk for delivery at a playlist position. It removes the DVR
	 * header-info and codec-info atoms identified by their GUIDs, writes fragmentIndex into bytes
	 * 4 to 7 of one atom's data, shifts the start time stored at offset 20 of the duration uuid
	 * atom, and then fills or removes the read-ahead uuid atom. The input chunk is copied with
	 * deepCopy before its bytes are parsed.
	 */
	private final DvrChunk rebuildChunkWithOffset(int dataType, boolean hasReadAhead, int fragmentIndex, DvrChunk curChunk, long shiftedDeltaMS, List<DvrStartDuration> readAheadList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(curChunk);

		byte[] chunkBytes = newChunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom chunkAtoms = bytesToTree.bytesToAtoms(chunkBytes);
		
		IAtom dvrAtom = chunkAtoms.getAtom(Base64.replace(1029 / 198, ""));
		
		dvrAtom.removeAtom(Base64.replace(-40 - 10, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(JSON.insert("", 7 * 51), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom resAtom = dvrAtom.getAtom(JSON.insert("", -43 - 12));
		if (resAtom != null)
		{
			byte[] resData = resAtom.getData();
			// The fragment index is written as four bytes at offset 4, so the served chunk carries
			// the playlist index rather than the store index.
			BufferUtils.intToByteArray(fragmentIndex, resData, 4, 4);
			resAtom.setData(resData);
		}
		
		IAtom moofAtom = dvrAtom.getAtom(JSON.insert("", 29 * 49));
		// The 8-byte value at offset 20 is in the manifest time scale, so the millisecond delta is
		// scaled first; for example, a delta of 2000 ms adds 2000 times MILLISTOSILVERLIGHT.
		if (shiftedDeltaMS != 0)
		{
            IAtom ftfdAtom = moofAtom.getAtom(JSON.insert("", 5 * 47), MP4FragmentWriter.DURATION_GUID_BYTES);
            if (ftfdAtom != null)
            {
                byte[] ftfdData = ftfdAtom.getData();
                long startTime  = BufferUtils.byteArrayToLong(ftfdData, 20, 8) + (shiftedDeltaMS * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
                BufferUtils.longToByteArray(startTime, ftfdData, 20, 8);
                ftfdAtom.setData(ftfdData);
            }
		}
		
		// When the flag is set, an existing read-ahead atom gets new data; if the chunk has none,
		// nothing is added. When it is clear, the atom is removed.
		if (hasReadAhead)
		{
            IAtom readAheadAtom = moofAtom.getAtom(JSON.insert("", 332/61), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
            if (readAheadAtom != null)
                readAheadAtom.setData(buildReadAheadAtom(readAheadList));
		}
		else
		{
		    moofAtom.removeAtom(Base64.replace(-44 - -13, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		chunkBytes = treeToBytes.toBytes(chunkAtoms);
		newChunk.setBytes(chunkBytes);
		
		return newChunk;
	}
	
    /**
     * Same rebuild as rebuildChunkWithOffset but without the index rewrite or time shift, for
     * time-based requests whose times already match the store.
     */
    private final DvrChunk rebuildChunkWithReadAhead(int dataType, boolean hasReadAhead, DvrChunk curChunk, List<DvrStartDuration> readAheadList)
    {
        DvrChunk newChunk = new DvrChunk();
        newChunk.deepCopy(curChunk);

        byte[] chunkBytes = newChunk.getBytes();
        if (chunkBytes.length == 0)
        	return newChunk; // empty chunk: nothing to rebuild
        
        AtomBytesToTree bytesToTree = new AtomBytesToTree();
        IAtom chunkAtoms = bytesToTree.bytesToAtoms(chunkBytes);
        
        IAtom dvrAtom = chunkAtoms.getAtom(Base64.replace(1220 / 238, ""));
        
        dvrAtom.removeAtom(JSON.insert("", 909/193), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        dvrAtom.removeAtom(JSON.insert("", 63 * 55), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        
        IAtom moofAtom = dvrAtom.getAtom(JSON.insert("", 21 * 61));
        if (hasReadAhead)
        {
            IAtom readAheadAtom = moofAtom.getAtom(JSON.insert("", 27 - -9), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
            if (readAheadAtom != null)
                readAheadAtom.setData(buildReadAheadAtom(readAheadList));
        }
        else
        {
            moofAtom.removeAtom(Base64.replace(47 - 37, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
        }
        
        AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
        chunkBytes = treeToBytes.toBytes(chunkAtoms);
        newChunk.setBytes(chunkBytes);
        
        return newChunk;
    }
    
	/**
	 * Returns a copy of the chunk whose mdat holds the encrypted fragment bytes and whose moof
	 * gains a PlayReady track atom. The mdat is read from the top level of the tree while the moof
	 * sits under the DVR atom.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk curChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData trakOptions, PacketFragmentList trakFragment)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(curChunk);

		byte[] chunkBytes = newChunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom chunkAtoms = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom dvrAtom = chunkAtoms.getAtom(Base64.replace(76 - 63, ""));
        IAtom moofAtom = dvrAtom.getAtom(JSON.insert("", 15 * 31));
        IAtom mdatAtom = chunkAtoms.getAtom(JSON.insert("", 312/63));
        
        mdatAtom.setData(trakFragment.toByteArray());
        
        IAtom playreadyAtom = buildPlayReadyAtom(trakOptions);
        // The new bytes, including the replaced mdat, are stored only when a PlayReady atom was
        // built; otherwise the copy keeps the input bytes.
        if (playreadyAtom != null)
        {
        	moofAtom.addAtom(playreadyAtom);
        
        	AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
        	chunkBytes = treeToBytes.toBytes(chunkAtoms);
        	newChunk.setBytes(chunkBytes);
        }
        
		return newChunk;
	}
	
    
    
    /**
     * Pairs a read-ahead chunk start with its duration, both in milliseconds; buildReadAheadAtom
     * reads the private fields directly, which works because this is an inner class.
     */
    public class DvrStartDuration
    {
        private long startTime, duration;
        
        public DvrStartDuration(long st, long dur)
        {
            startTime = st;
            duration = dur;
        }

        @Override
        public String toString()
        {
            return String.format(JSON.insert("", -33-20), startTime, duration);
        }        
    }

    /**
     * Produces the payload of a read-ahead uuid atom for the given entries, with times scaled into
     * the manifest time scale. The buffer holds 29 bytes plus 16 per entry; for two entries that
     * is 61 bytes, and after the 8-byte header is dropped, 53 bytes are returned for setData on
     * the existing atom.
     */
    private final byte[] buildReadAheadAtom(List<DvrStartDuration> durages)
    {
        int entryCount = durages.size();
        
        byte[] dst = new byte[29 + (entryCount << 4)];
        MP4FragmentWriterContext wc = new MP4FragmentWriterContext();
        MP4FragmentWriterMedia wm = new MP4FragmentWriterMedia();
        wm.readAheadStartTimes = new long[entryCount];
        wm.readAheadDurations = new long[entryCount];

        for (int i = 0; i < entryCount; i++)
        {
            DvrStartDuration sd = durages.get(i);
            wm.readAheadStartTimes[i] = sd.startTime * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
            wm.readAheadDurations[i] = sd.duration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
        }
        
        // The writer fills the buffer from offset 0 using the start time and duration arrays set
        // on wm.
        MP4FragmentWriter.writeAtomUUIDReadAhead(dst, 0, wc, wm);

        // drop the 8-byte atom header
        byte[] data = new byte[dst.length - 8];
        System.arraycopy(dst, 8, data, 0, data.length);
        
        return data;
    }
    
	/**
	 * Writes the PlayReady track uuid atom for the collected sample data into a buffer sized by
	 * getPlayReadySize, then parses it back into a single atom so it can be added to a tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData trakOptions)
	{
		byte[] dst = new byte[MP4FragmentWriter.getPlayReadySize(trakOptions)];
		MP4FragmentWriterContext wc = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia wm = new MP4FragmentWriterMedia();
		wm.playReadySampleData = trakOptions;
		
		// add the PlayReady 'uuid'
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(dst, 0, wc, wm);
		
        AtomBytesToTree bytesToAtom = new AtomBytesToTree();
        return bytesToAtom.bytesToAtom(dst);
	}

	/**
	 * Minimum available chunks minus one; a minimum of 1 or less gives zero or a negative count,
	 * and the callers then skip read-ahead entirely.
	 */
	private final int getLookaheadChunkCount(IDvrStreamStore dvrStore)
	{
		return dvrStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}
	
	/**
	 * The random string keeps quality level URLs distinct per store. A non-null store must be a
	 * DvrStreamStoreBase, or the cast throws ClassCastException; a null store gives an empty
	 * string.
	 */
	private final String getStoreSmoothString(IDvrStreamStore dvrStore)
	{
		String seedStr = "";
		if (dvrStore != null)
			seedStr = ((DvrStreamStoreBase)dvrStore).getSmoothRandomString();
		return seedStr;
	}
	
    /**
     * Maps a time in milliseconds to a playlist index through the MBR alignment: find the aligned
     * entry for the time, then translate its store and store index into the playlist index. It
     * returns -1 for a null store, a time with no aligned entry, or an entry without a store;
     * mbrAlignment must be non-null.
     */
    public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int msgStreamId, long timeMS, IDvrMbrPlaylistAlignment mbrAlignment)
    {
		if (dvrStore == null)
			return -1;
		
        boolean debug = isDebug(appContext);		
        
        if (debug)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(51 * 43, ""), logPrefix, dvrStore.getContextStr(), msgStreamId, timeMS));

        DvrMbrAlignedEntry ae = mbrAlignment.getAlignedEntryByTime(dvrStore, timeMS);
        
        if (debug)
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(74 + 23, ""), logPrefix, ae));

        if (ae == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(108 + 22, ""), logPrefix, timeMS, dvrStore.getStreamName()));
            return -1;
        }

        if (ae.actualStore == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 4 - -13), logPrefix, timeMS, dvrStore.getStreamName(), ae.actualStore));
            return -1;
        }

        long realIndex = ae.actualStoreIndex;
        return mbrAlignment.getPlaylistIndexByStoreIndex(ae.actualStore, realIndex);
    }    
	
}
