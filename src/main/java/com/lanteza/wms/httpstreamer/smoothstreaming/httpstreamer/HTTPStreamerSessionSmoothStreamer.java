package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTPStreamerSessionSmoothStreamer is the Smooth Streaming session class that derives from the HTTPStreamerSessionBase
 * abstract class. It keeps the indexes of the session and builds the index of the transcoder VOD destinations.
 */
public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{

	/**
	 * A map which relates URL requests to indexes
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	/**
	 * The Smoothstream playlist processor for this live stream session
	 */
	private SmoothStreamingLivePlaylist livePlaylist = null;

	/**
	 * Creates the instance of the HTTPStreamerSessionSmoothStreamer object
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexList_t = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			indexList_t.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerSmoothStreamerIndex index : indexList_t)
		{
			index.close();
		}
	}
	
	/**
	 * When a Smooth Streaming session ends, the shutdown call closes all the indexes and logs the end of the session.
	 */
	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.replace(114 - 57, ""), "", 200, getSessionId());
			
			clearLoggingValues();
		}
	}


	/**
	 * Tells whether a specific index exists in this session. This function relates to {@link #getIndex(IHTTPStreamerSession, IHTTPStreamerApplicationContext, String, String, long, long, long, String)}.
	 * @param urlid the URL id of the index
	 * @return boolean value that tells if this Smooth Streaming session contains a specific index.
	 */
	public boolean containsIndex(String urlid)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(urlid);
		}
	}

	/**
	 * Retrieves the Smooth Streaming index for a URL id, creating, opening and indexing it if it does not exist yet.
	 * @param session the Smooth Streaming session
	 * @param appContext the HTTP application context
	 * @param streamName the name of the source media stream
	 * @param urlId the URL id
	 * @param iStartTime the start time of the media
	 * @param iEndTime the end time of the media
	 * @param iOffset the offset time from the beginning of the media
	 * @param method the path to the HTTP request
	 * @return the index, or null if it could not be created.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession session, IHTTPStreamerApplicationContext appContext, String streamName, String urlId, long iStartTime, long iEndTime, long iOffset, String method)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex ret = null;
		
		synchronized (indexes)
		{
			ret = indexes.get(urlId);
			
			if (ret != null)
			{
				if (session != null)
				{
					if (session.isHTTPOrigin())
					{
						if (ret.isReloadMediaList())
						{
							ret.close();
							ret = null;
							indexes.remove(urlId);
						}
					}
				}
			}


			if (ret == null)
			{
				boolean retStatus = false;
				
				try
				{
					// playlist based source
					if (appInstance.getMediaReaderContentType(streamName) == 2)
					{
						ret = new HTTPStreamerSmoothStreamerIndexPlaylist();
					}
					else
					{
						// Handle normal raw media source
						ret = new HTTPStreamerSmoothStreamerIndexFile();
					}
					
					ret.init(session, appContext, streamName, urlId, iStartTime, iEndTime, iOffset, method);
					ret.open();
					ret.indexFile();
					
					TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(appContext, method);
					}
					
					indexes.put(urlId, ret);
					retStatus = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.insert("", 58 - 53), e);
				}
				
				if (!retStatus)
				{
					try
					{
						if (ret != null)
							ret.close();
					}
					catch (Exception e)
					{}
					ret = null;
				}
			}
		}
		return ret;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(33 + 107, ""), "");
		
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * @return A reference to the Live Playlist
	 */
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	/**
	 * This function updates the current Live Playlist
	 * @param livePlaylist the new Live Playlist
	 */
	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
	/**
	 * Does nothing.
	 * @param fragmentId the fragment to be logged
	 * @param fragment the fragment to be logged
	 */
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragment)
	{
	}
	
	/**
	 * Does nothing.
	 * @param fragmentId the fragment to be logged
	 * @param fragment the fragment to be logged
	 */
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragment)
	{
	}
	
	/**
	 * Called when an HTTP session is created.  Notifies the module that a new HTTP Smooth Streaming sessions is created  
	 * @param appInstance the application instance that is calling this notify method
	 * @param httpSession the instance of the HTTP Session
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		HTTPStreamerSessionSmoothStreamer httpSessionStreamer = (HTTPStreamerSessionSmoothStreamer)httpSession;
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate(httpSessionStreamer);
	}
	
	/**
	 * Called when an HTTP session is being shutdown.  Notifies the module that an HTTP Smooth Streaming session is being shutdown. 
	 * @param appInstance the application instance that is calling this notify method
	 * @param httpSession the instance of the HTTP Session
	 */
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		HTTPStreamerSessionSmoothStreamer httpSessionStreamer = (HTTPStreamerSessionSmoothStreamer)httpSession;
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy(httpSessionStreamer);
	}
	
	/**
	 * @param appContext the Smooth Streaming application context
	 * @param method The path to the HTTP request
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String method)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;

		List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
		
		List<String> bitrates = getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodDestationsIndex = getTranscoderVODIndexDestinationsMap();

		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
		
		int sourceAudioBitrate = transcoderVODSession.getAudioBitrate();
		int sourceVideoBitrate = transcoderVODSession.getVideoBitrate();
		
		MediaCodecInfoAudio sourceCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo sourceCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();
		
		synchronized (transcoderVODSession.getLock())
		{
			setTranscoderVODIndex(vodIndex);
			
			TranscoderVODDestination audioIndexDestination = null;
			int audioBitrate = 0;
			
			TranscoderVODDestination audioOnlyDestination = null;
			int audioOnlyBitrate = 0;
			
			TranscoderVODDestination audioPassThroughDestination = null;
			int audioPassThroughBitrate = 0;
			
			TranscoderVODDestination audioTranscodeDestination = null;
			int audioTranscodeBitrate = 0;
			
			// pick the destinations that can carry the audio track
			for (TranscoderVODDestination vodDestination : vodDestinations)
			{
				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
				if (streamDestination == null)
					continue;

				TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
				
				if (streamDestinationAudio != null && !streamDestinationAudio.isDisable())
				{

					if (streamDestinationAudio.isPassThrough())
					{
						if (sourceAudioBitrate > 0 && sourceCodecInfoAudio != null)
						{
							if (vodDestination.isAudioOnly() && audioOnlyDestination == null)
							{
								audioOnlyDestination = vodDestination;
								audioOnlyBitrate = sourceAudioBitrate;
								continue;
							}
							
							if (audioPassThroughDestination == null)
							{
								audioPassThroughDestination = vodDestination;
								audioPassThroughBitrate = sourceAudioBitrate;
								continue;
							}
						}
					}
					else if (streamDestinationAudio.getBitrate() > 0 && streamDestinationAudio.getCodec() == 10)
					{
						if (vodDestination.isAudioOnly() && audioOnlyDestination == null)
						{
							audioOnlyDestination = vodDestination;
							audioOnlyBitrate = streamDestinationAudio.getBitrate();
							continue;
						}
						
						if (audioTranscodeDestination == null)
						{
							audioTranscodeDestination = vodDestination;
							audioTranscodeBitrate = streamDestinationAudio.getBitrate();
							continue;
						}
					}
				}
			}
			
			if (audioOnlyDestination != null)
			{
				audioBitrate = audioOnlyBitrate;
				audioIndexDestination = audioOnlyDestination;
			}
			else if (audioPassThroughDestination != null)
			{
				audioBitrate = audioPassThroughBitrate;
				audioIndexDestination = audioPassThroughDestination;
			}
			else if (audioTranscodeDestination != null)
			{
				audioBitrate = audioTranscodeBitrate;
				audioIndexDestination = audioTranscodeDestination;
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.replace(44 - -16, "") + getStreamName()+Base64.replace(-18 - -41, ""));
			}

			if (audioBitrate > 0)
			{
				int offset = 0;
				while (vodDestationsIndex.containsKey(audioBitrate+offset+""))
					offset++;
				audioBitrate+=offset;
				
				vodIndex.audioBitrate = audioBitrate;

				HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex vodDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
				vodDestinationIndex.setTranscoderVODDestination(audioIndexDestination);
				vodDestinationIndex.setBitrate(audioBitrate);
				vodDestinationIndex.isAudio = true;
				
				bitrates.add(audioBitrate+"");
				vodDestationsIndex.put(audioBitrate+"", vodDestinationIndex);
			}

			for (TranscoderVODDestination vodDestination : vodDestinations)
			{
				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
				if (streamDestination == null)
					continue;

				TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
				if (streamDestinationVideo == null || streamDestinationVideo.isDisable())
					continue;

				if (vodDestination.isAudioOnly())
					continue;
				
				int videoBitrate = 0;
				int width = 0;
				int height = 0;
				
				boolean isVideoTranscode = false;
				
				if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
				{
					if (streamDestinationVideo.isPassThrough())
					{
						if (sourceVideoBitrate <= 0 || sourceCodecInfoVideo == null)
							continue;
						
						videoBitrate+=sourceVideoBitrate;

						if (sourceCodecInfoVideo.getDisplayWidth() > 0 && sourceCodecInfoVideo.getDisplayHeight() > 0)
						{
							width = sourceCodecInfoVideo.getDisplayWidth();
							height = sourceCodecInfoVideo.getDisplayHeight();
						}
						
					}
					else if (streamDestinationVideo.getBitrate() > 0 && streamDestinationVideo.getCodec() == 7)
					{
						videoBitrate+=streamDestinationVideo.getBitrate();
						isVideoTranscode = true;

						TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();

						if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
						{
							width = (int)videoFrameSizeHolder.getActualWidth();
							height = (int)videoFrameSizeHolder.getActualHeight();
						}
						
					}
				}

				if (width > 0 && height > 0)
				{
					int offset = 0;
					while (vodDestationsIndex.containsKey(videoBitrate+offset+""))
						offset++;
					videoBitrate+=offset;

					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex vodDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					vodDestinationIndex.setTranscoderVODDestination(vodDestination);
					vodDestinationIndex.setBitrate(videoBitrate);
					vodDestinationIndex.isVideo = true;
					vodDestinationIndex.isVideoTranscode = isVideoTranscode;
					vodDestinationIndex.width = width;
					vodDestinationIndex.height = height;
					
					if (isVideoTranscode)
					{
						byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(vodDestination);
						if (avccBytes != null)
						{
							H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
							if (configParts != null)
							{
								if (configParts.sps != null && configParts.ppss != null)
								{
									int sps_size = configParts.sps.length;
									byte[] pps = (byte[])configParts.ppss.get(0);
									int pps_size = pps.length;
									
									byte[] pvt_data = new byte[sps_size+pps_size+8];
									int offset2 = 0;
									
									// set start code/delim for SPS
									pvt_data[offset2++] = 0;
									pvt_data[offset2++] = 0;
									pvt_data[offset2++] = 0;
									pvt_data[offset2++] = 1;

									// copy SPS data into the buffer 
									System.arraycopy(configParts.sps, 0, pvt_data, offset2, configParts.sps.length);
									
									offset2+=sps_size;
									
									// set start code/delim for PPS
									pvt_data[offset2++] = 0;
									pvt_data[offset2++] = 0;
									pvt_data[offset2++] = 0;  
									pvt_data[offset2++] = 1;
									
									// copy PPS data into the buffer 
									System.arraycopy(pps, 0, pvt_data, offset2, pps.length);									
									offset2+=pps_size;

									vodDestinationIndex.codecPrivateData = BufferUtils.encodeHexString(pvt_data);
								}
							}
						}
					}
					
					bitrates.add(videoBitrate+"");
					vodDestationsIndex.put(videoBitrate+"", vodDestinationIndex);

					if (width*height > vodIndex.maxWidth*vodIndex.maxHeight)
					{
						vodIndex.maxWidth = width;
						vodIndex.maxHeight = height;
					}
					
				}
			}
			
		}
		
	}

}
