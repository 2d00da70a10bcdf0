/*
 * Builds Smooth Streaming indexes and fragments from an MP4 file that is read through the base
 * H.264 HTTP reader. indexEntry runs first, under the shared lock: it walks the audio and video
 * tracks and records bitrates, codec private data and per-format media info. It also fills two
 * sorted maps of fragment start points, keyed by timecode relative to the first kept fragment.
 * getAudioFragment and getVideoFragment later look up a requested timecode in those maps, fill a
 * chunk of packets from the cursor, and optionally PlayReady-encrypt them or attach stored sample
 * data. They then pass the packets to createAudioFragment or createVideoFragment, which write a
 * moof box followed by the mdat payload. The fragment getters return null while the entry has no
 * map, so indexEntry must be called before them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adds Smooth Streaming settings (track selection, media format version, session) on top of the
 * base reader's cursor, file streams and lock, which the index and fragment getters use while
 * holding that lock.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	public static final int MINCHUNKDURATION = 10 * 1000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10 * 1000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	public static final int PLAYREADY_BUFFERSIZE = 2048;

	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int minPlaylistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Media format major version; when it is below 2, getVideoFragment rebuilds each video packet
	 * as delimited NAL units.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Read by open to choose which tracks the base reader opens.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * When set, indexEntry records the file's name, length and duration in this session.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds a key frame may land after the requested play start before indexEntry also
	 * keeps the key frame before it as the first fragment.
	 */
	protected int playStartTolerance = 500;
	/**
	 * Cleared by init once it finds an application context, so property lookup succeeds at most
	 * once per reader.
	 */
	protected boolean init = true;
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Minimum milliseconds between audio fragment start points in the audio index.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;

	public MediaReaderH264SmoothStreamer()
	{
		super();
	}

	@Override
	public void open(String basePath, String streamName)
	{
		// The track flags are assigned before super.open runs, so they are already in place when
		// it runs.
		this.openVideoTrack = isSmoothVideo;
		this.openAudioTrack = isSmoothAudio;
		setCursorType(0);
		super.open(basePath, streamName);
	}

    /**
     * Reads the optimized-read flag and buffer size from the stream properties and then from the
     * application's HTTP streamer properties. Each lookup takes the previous value as its default,
     * so a later source overrides an earlier one and an absent key leaves the field unchanged.
     * Without an application context nothing is read and init stays set, so the next call tries
     * again.
     */
    public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
    {
		if(init)
		{
	        IHTTPStreamerApplicationContext appContext = indexEntry.getStreamerIndex().getAppContext();
	        if(appContext != null)
	        {
	    		WMSProperties streamProps = appContext.getProperties();
	    		WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
	        	
	    		optimizeFileReads = streamProps.getPropertyBoolean(JSON.insert("", 1516 / 249), optimizeFileReads);
	    		optimizeFileReads = appProps.getPropertyBoolean(Base64.replace(43 + 20, ""), optimizeFileReads);
	    		optimizeFileReads = streamProps.getPropertyBoolean(JSON.insert("", 57 * 9), optimizeFileReads);
	    		optimizeFileReads = appProps.getPropertyBoolean(Base64.replace(1415 / 233, ""), optimizeFileReads);
	    		// The buffer size follows the same stream-then-application order as the flag.
	    		optimizeFileReadsBufferSize = streamProps.getPropertyInt(Base64.replace(5 * 29, ""), optimizeFileReadsBufferSize);
	    		optimizeFileReadsBufferSize = appProps.getPropertyInt(JSON.insert("", 197 / 52), optimizeFileReadsBufferSize);

	    		init = false;
	        }
		}    	
    }

	/**
	 * Builds the entry's audio and video fragment maps and media info from the open file while
	 * holding the reader lock; any exception is logged and leaves the entry partly filled. If a
	 * track is absent from the file or not wanted by the entry, that media type is turned off on
	 * the entry.
	 */
	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		init(indexEntry);

		synchronized (lock)
		{
			try
			{
				// Both values are compared with millisecond timecodes; a zero start indexes from
				// the beginning and a zero duration indexes to the end of the track.
				long indexPlayStart = indexEntry.getPlayStart();
				long indexPlayDuration = indexEntry.getPlayDuration();

				QTAtommoov moovAtom = container.getMoovAtom();
				// The moov box's PlayReady info is handed to the entry whichever tracks exist.
				indexEntry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
				
				QTAtomtrak trackAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);

				if (trackAtomAudio != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();

					double durationAudioSeconds = 0.0;
					long timescale = trackAtomAudio.getMdiaAtom().getTimescale();
					long duration = trackAtomAudio.getMdiaAtom().getDuration();
		    		
		    		// Duration in seconds is ticks over timescale, e.g. 441000 ticks at 44100
		    		// gives 10.0 s.
		    		durationAudioSeconds = (double)duration/(double)timescale;
		    		
		    		if(durationAudioSeconds >= 0)
		    		{
		    			long sizeAudioTrack = cursor.audioGetTotalTrackSize();
			    		
		    			// Average bitrate in bits per second: 1,250,000 bytes over 10.0 s gives
		    			// 10,000,000 bits / 10 = 1,000,000.
		    			int entryBitrateAudio = (int)Math.round((sizeAudioTrack * 8L) / durationAudioSeconds);
		    			
			    		mediaInfoAudio.setAudioBitrate(entryBitrateAudio);
			    		indexEntry.setEntryBitrateAudio(entryBitrateAudio);
		    		}
		    		
	                isPlayReadyEncryptedAudio = trackAtomAudio.isPlayReadySampleInfo();
	                // The entry's decrypt flag comes from the reader's encryption info; the video
	                // pass sets it again with the same check.
	                indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
	                
					extractCodecInfoAudio(trackAtomAudio, indexEntry.getCodecInfoAudio());

		    		mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(duration));

		    		// Keys are SL timecodes relative to the first kept fragment; each value holds
		    		// the absolute timecode and the sample number where that fragment starts. The
		    		// raw cast lets the entry store the map under its own map type.
		    		SortedMap<Long, SmoothStreamerIndexAudioFrag> mapAudioFrag = new TreeMap<Long, SmoothStreamerIndexAudioFrag>();
		    		indexEntry.setAudioFrags((SortedMap)mapAudioFrag);

		    		
		    		long audioSampleCount = cursor.getAudioSampleCount();
		    		long audioNextTimecode = 0;
		    		long baseTimecodeAudio = -1;

		    		if(audioSampleCount >= 0)
		    		{
		    			long lastAudioMillis = 0;
		    			long audioLastSessionTime = -1;
		    			if(indexPlayStart > 0)
		    			{
		    				// With a play start, audio is aligned to the streamer index's video
		    				// start time in milliseconds; this method writes that value only in
		    				// the video pass further down, so the audio pass uses whatever the
		    				// index held when the call began.
		    				audioLastSessionTime = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
		    			}
		    			else
		    			{
		    				// Without a play start, the first fragment is fixed at key 0, sample
		    				// 0.
		    				baseTimecodeAudio = 0;
		    				mapAudioFrag.put(Long.valueOf(baseTimecodeAudio), new SmoothStreamerIndexAudioFrag(baseTimecodeAudio, 0));
		    			}
		    			boolean isFirstFrame = true;
		    			// The track timescale from the cursor, compared below with the AAC sample
		    			// rate.
		    			long trackAudioTimescale = cursor.getAudioTimescale();
		    			long prevSample = 0;
		    			long prevAudioTimecode = 0;
		    			long prevAudioMillis = 0;
		    			
		    			// when the AAC sample rate differs from the track timescale, timecodes are kept on the sample-rate grid
		    			long timecodeAudioTimescaleLast = -1;
		    			long timecodeAudioTimescale = -1;
		    			
		    			// Cached per sample description, so the AAC config is decoded only when
		    			// the description changes.
		    			long lastSampleDesc = -1;
		    			long audioTimescale = -1;
		    			long audioFrameLength = -1;
		    			
		    			// Walks the samples in order and stops one before the last; the play-start
		    			// step below may move the sample counter back by one.
		    			for (long sample = 0; sample < (audioSampleCount - 1); sample++)
		    			{
		    				audioNextTimecode = cursor.audioSampleToTimecode(sample);
		    				long audioTimecodeMillis = cursor.audioTimecodeToTimeMillis(audioNextTimecode);
		    				// The SL form of the same timecode; on the AAC path it may be replaced
		    				// below by a value computed on the sample-rate grid.
		    				long audioTimecodeSL = cursor.audioTimecodeToTimeSL(audioNextTimecode);

		    				long sampleDesc = cursor.getSampleDesc();
		    				
		    				// Codec 10 is the AAC path: its config gives the sample rate and frame
		    				// length used for the grid.
		    				if (audioCodec == 10)
		    				{
		    					if (lastSampleDesc != sampleDesc)
		    					{
		    						byte[] codecConfig = getAudioCodecConfig(sampleDesc);
		    						if (codecConfig != null)
		    						{
		    							AACFrame config = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		    							if (config != null)
		    							{
		    								audioTimescale = config.getSampleRate();
		    								audioFrameLength = config.getSampleCount();
		    							}
		    						}
		    						lastSampleDesc = sampleDesc;
		    					}

		    					// Timecodes are re-derived on the sample-rate grid only when the
		    					// decoded sample rate differs from the track timescale.
		    					if (audioTimescale > 0 && trackAudioTimescale != audioTimescale)
		    					{
		    						// At an unchanged rate, the next frame time is predicted by
		    						// adding one frame length and compared in ms with the cursor's
		    						// time. Example: at 44100 Hz with 1024-sample frames, 44100 +
		    						// 1024 = 45124 gives 1023 ms; if the cursor also says 1023 ms,
		    						// the drift is 0.
		    						if (timecodeAudioTimescaleLast != -1 && timecodeAudioTimescaleLast == audioTimescale)
		    						{
		    							long nextTimecodeAudioTimescale = timecodeAudioTimescale + audioFrameLength;
		    							int drift = (int)Math.abs(Math.round(nextTimecodeAudioTimescale * 1000.0 / timecodeAudioTimescaleLast) - audioTimecodeMillis);

		    							// A drift of at most 1 ms keeps the predicted grid time
		    							// and converts it to SL. A larger drift resyncs the grid
		    							// to the cursor's millisecond time and leaves the cursor's
		    							// SL value in place.
		    							if (drift <= 1)
		    							{
		    								audioTimecodeSL = (nextTimecodeAudioTimescale * LiveStreamPacketizerSmoothStreaming.SECONDSTOSILVERLIGHT) / timecodeAudioTimescaleLast;
		    								timecodeAudioTimescale = nextTimecodeAudioTimescale;
		    							}
		    							else
		    								timecodeAudioTimescale = Math.round(audioTimecodeMillis * timecodeAudioTimescaleLast / 1000.0);
		    						}
		    						else
		    						{
		    							// On the first AAC frame or a new sample rate, the grid
		    							// starts at the cursor's time, e.g. 2000 ms at 48000 Hz
		    							// gives 96000.
		    							timecodeAudioTimescaleLast = audioTimescale;
		    							timecodeAudioTimescale = Math.round(audioTimecodeMillis * timecodeAudioTimescaleLast / 1000.0);
		    						}
		    					}

		    				}
		    				
		    				// Until the first frame is kept under a play start, frames earlier
		    				// than the target are skipped and the previous one is remembered.
		    				if(isFirstFrame && indexPlayStart > 0)
		    				{
		    					if((audioTimecodeMillis) >= audioLastSessionTime)
		    					{
		    						long audiolsDiff = Math.abs(audioTimecodeMillis - audioLastSessionTime);
		    						long audiopsDiff = Math.abs(prevAudioMillis - audioLastSessionTime);
		    						// Keeps whichever of this frame and the previous one is nearer
		    						// the target. Target 8000, previous 7999, current 8020 gives 1
		    						// < 20, so the loop counter, timecode and SL time roll back to
		    						// the previous frame.
		    						if(audiopsDiff < audiolsDiff)
		    						{
		    							sample = prevSample;
		    							audioNextTimecode = prevAudioTimecode;
		    							audioTimecodeMillis = prevAudioMillis;
		    							audioTimecodeSL = cursor.audioTimecodeToTimeSL(audioNextTimecode);
		    						}

		    						// The first kept fragment becomes the base, so its key is 0.
		    						if(baseTimecodeAudio < 0)
		    							baseTimecodeAudio = audioTimecodeSL;
		    						
		    						mapAudioFrag.put(Long.valueOf(audioTimecodeSL-baseTimecodeAudio), new SmoothStreamerIndexAudioFrag(audioTimecodeSL, sample));
		    						
		    						lastAudioMillis = audioTimecodeMillis;
		    					}
		    					else
		    					{
		    						prevSample = sample;
		    						prevAudioTimecode = audioNextTimecode;
		    						prevAudioMillis = audioTimecodeMillis;
		    						continue;
		    					}

		    				}
		    				
		    				isFirstFrame = false;
		    				
		    				// With a play duration, indexing stops at the first frame at or past
		    				// start + duration, and the last fragment's end is clamped to that
		    				// time in SL units.
		    				if(indexPlayDuration > 0)
		    				{
		    					if((audioTimecodeMillis) >= (indexPlayStart + indexPlayDuration))
		    					{
		    						if(mapAudioFrag.size() > 0)
		    						{
		    							SmoothStreamerIndexBaseFrag frag = mapAudioFrag.get(mapAudioFrag.lastKey());
		    							frag.endTimecode = ((indexPlayStart + indexPlayDuration) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);			    							
		    						}
		    						break;
		    					}
		    				}
		    				
		    				// A new fragment starts once at least audioDurationTarget ms have
		    				// passed since the last one. With frames every 23 ms after a fragment
		    				// at 0, the next fragment starts at the first frame at or past 2000
		    				// ms.
		    				if(((audioTimecodeMillis) - lastAudioMillis) >= audioDurationTarget)
		    				{
		    					if(baseTimecodeAudio < 0)
		    						baseTimecodeAudio = audioTimecodeSL;
		    					
		    					mapAudioFrag.put(Long.valueOf(audioTimecodeSL-baseTimecodeAudio), new SmoothStreamerIndexAudioFrag(audioTimecodeSL, sample));
		    					lastAudioMillis = audioTimecodeMillis;
		    				}
		    			}
		    		}

		    		// Codec private data for the manifest; it stays null if the codec branch finds
		    		// no config.
		    		byte[] byteWaveFormatEx = null;
		    		if(audioCodec == 10)
		    		{
		    			// get the audio private data
		    			byte[] aacCodecConfig = getAudioCodecConfig(0);
		    			if(aacCodecConfig != null)
		    			{
		    				byteWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(aacCodecConfig,0, aacCodecConfig.length);
			    			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig,0);
			    			if(aacFrame != null)
			    			{
				    			mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
				    			mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
				    			// Bits per sample are fixed at 16, so packet size is channels
				    			// times 2 bytes: stereo gives 4.
				    			mediaInfoAudio.setAudioBitsPerSample(16);
				    			mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);    					
			    			}
			    			mediaInfoAudio.setAudioFourCC(Base64.replace(77 + 62, ""));
			    			mediaInfoAudio.setAudioTag(Base64.replace(41 * 25, ""));
		    			}
		    		}
		    		else if(audioCodec == 1)
		    		{
		    			QTAtomstbl stblAtom = trackAtomAudio == null ? null : trackAtomAudio.getMdiaAtom().getMinfAtom().getStblAtom();
		
		    			if(stblAtom != null)
		    			{
			    			// dac3 data is tried first; failing that, dec3 is read and the stream
			    			// is treated as E-AC-3.
			    			boolean eac3 = false;
			    			byte []ac3Data = stblAtom.getDAC3Data();
			    			if(ac3Data == null)
			    			{
			    				ac3Data = stblAtom.getDEC3Data();
			    				eac3 = true;
			    			}
			    			if(ac3Data != null)
			    			{
			    				AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(ac3Data, 0, ac3Data.length, eac3);
			    				if(ac3Frame != null)
			    				{
			    					byteWaveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Data);
			    					// A fresh cursor on the audio track supplies the value used as
			    					// packet size, so the reader's own cursor is not moved for it.
			    					QTMediaCursor mc = new QTMediaCursor(trackAtomAudio);
			    					mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
			    					mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
			    					mediaInfoAudio.setAudioBitsPerSample(16);
			    					mediaInfoAudio.setAudioPacketSize((int) mc.getSize());
			        				mediaInfoAudio.setAudioFourCC(eac3 ? JSON.insert("", -27 - -59) : Base64.replace(47 * 3, ""));
			        				mediaInfoAudio.setAudioTag(JSON.insert("", 9 * 35));
			    				}
			    			}
		    			}
		    		}
		    		else if(audioCodec == 2)
		    		{
		    			// Scans forward from the cursor's current sample to the first audio sample
		    			// and reads its first four bytes as an MP3 frame header.
		    			boolean foundFrame = false;
		    			while(true)
		    			{
		
		    				int trackType = cursor.getCurrentType();
		    				cursor.getSample();
		    				// Type 8 is the FLV audio tag type, the same type getAudioFragment
		    				// gives its packets.
		    				if(trackType == 8)
		    				{
		    					
		    					long pos = 0;
		    					byte[] buffer = null;
		    					int bytesRead = 0;
		    					
		    					pos = cursor.getFileLoc();
		    					int len = (int)cursor.getSize();
		    					
		    					// Fewer than 4 bytes can't hold a header, and a short read also
		    					// drops the buffer.
		    					if(len >= 4)
		    					{
			    					buffer = new byte[len];
			
			    					// The seek and the read share one lock on the stream, so
			    					// another reader of the same stream can't move the position
			    					// between them.
			    					synchronized(videoFileStream)
			    					{
			    						videoFileStream.seek(pos);
			    						bytesRead = videoFileStream.read(buffer, bytesRead, len); 
			    					}
			
			    					if(bytesRead != len)
			    						buffer = null;
		    					}
		
		    					if(buffer != null)
		    					{
		    						int hdr = 0;
		    						byte[] hdr1 = new byte[4];
		    						System.arraycopy(buffer, hdr, hdr1, 0, hdr1.length);
		    						
		    						byteWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(hdr1);
		
		    						MP3HeaderData hdata = new MP3HeaderData();
		    						// syncHeader returns 0 when no frame sync is found; the rate
		    						// and channels are then left unset, but the FourCC and tag are
		    						// still written.
		    						int h = MP3BufferedDecoder.syncHeader((byte)0, hdr1, hdata);
		    						if (h != 0) 
		    						{
		    							MP3BufferedDecoder.decodeHeader(h,0,hdata);
		    							int freq = MP3BufferedDecoder.frequency(hdata);
		    							int numChannels = 2;
		    							// Only mode 3 is mono; the other listed modes give 2
		    							// channels.
		    							switch (hdata.h_mode)
		    							{
		    								case 0: /* Stereo */
		    											numChannels = 2;
		    											break;
		    								case 1: /* Joint_stereo */
		    											numChannels = 2;
		    											break;
		    								case 2: /* Dual Channel */
		    											numChannels = 2;
		    											break;
		    								case 3: /* Single Channel */
		    											numChannels = 1;
		    											break;
		    							}
		
		    				    		mediaInfoAudio.setAudioSamplingRate(freq);
		    				    		mediaInfoAudio.setAudioChannels(numChannels);
		    				    		mediaInfoAudio.setAudioBitsPerSample(16);
		    				    		mediaInfoAudio.setAudioPacketSize(numChannels<<1);    					
		    						}
		
		    						mediaInfoAudio.setAudioFourCC(Base64.replace(664 / 167, ""));
		    						// The tag depends on whether the header's layer value is below
		    						// 3.
		    						mediaInfoAudio.setAudioTag(hdata.h_layer < 3 ? JSON.insert("", 32 - -34) : JSON.insert("", 10 + 87));
		    						foundFrame = true;
		    					}
		    				}
		    				cursor.moveNextSample();
		    				
		    				// The scan ends after one header is found or at the end of the track,
		    				// and rewind is called either way before leaving.
		    				if(foundFrame || cursor.isAtEnd())
		    				{
		    					rewind();
		    					break;
		    				}
		    			}
		
		    		}
		    		
		    		mediaInfoAudio.setAudioWaveFormatEx(byteWaveFormatEx);
				}
				else
				{
					indexEntry.setAudio(false);
				}
				
				QTAtomtrak trackAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);
				if(trackAtomVideo != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
					QTAtomstbl stblAtom = trackAtomVideo == null ? null : trackAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
	                isPlayReadyEncryptedVideo = trackAtomVideo.isPlayReadySampleInfo();
	                indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
	                
					extractCodecInfoVideo(trackAtomVideo, indexEntry.getCodecInfoVideo());

					SortedMap<Long, SmoothStreamerIndexVideoFrag> mapVideoFrag = new TreeMap<Long, SmoothStreamerIndexVideoFrag>();
					indexEntry.setVideoFrags((SortedMap)mapVideoFrag);
					
					long videoKeyFrameSample = -1;
					long videoNextTimecodeSL = 0;
					long videoNextTimecodeMillis = 0;
					
					long prevSample  = 0;
					long prevVideoTimecodeSL = 0;
					long prevVideoMillis = 0;

					long baseTimecodeVideo = -1;
					// Video fragments start only at key frames; with none, a warning is logged and
					// the map stays empty.
					int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
					boolean setIndexVideoStart = true;

					if (videoKeyFrameCount <= 0 && trackAtomVideo != null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(Base64.replace(109 - 80, "") + stream.getContextStr() + JSON.insert("", 45 * 63));
					}

					// Each key frame's sample is turned into milliseconds for comparisons and into
					// SL for keys; negative sample numbers are skipped.
					for (int k = 0; videoKeyFrameCount > 0 && (k < videoKeyFrameCount); k++)
					{
						videoKeyFrameSample = cursor.getVideoKeyFrameSample(k);
						if (videoKeyFrameSample < 0)
							continue;
						
						// This first holds the raw track timecode; milliseconds are derived from
						// it before it is overwritten with the SL value.
						videoNextTimecodeSL = cursor.videoSampleToTimecode(videoKeyFrameSample);
						videoNextTimecodeMillis = cursor.videoTimecodeToTimeMillis(videoNextTimecodeSL);
						videoNextTimecodeSL = cursor.videoTimecodeToTimeSL(videoNextTimecodeSL);
						
						// With a play start, key frames before it are skipped and the last one is
						// remembered as a candidate.
						if(setIndexVideoStart && indexPlayStart > 0)
						{
							if((videoNextTimecodeMillis) >= indexPlayStart)
							{
								// Example: start 10000 with key frames at 8000 and 12000. 12000 is
								// 2000 ms late, so 8000 is added as the first fragment and stored
								// as the index video start, and 12000 follows below. A key frame
								// at 10300 is only 300 ms late and becomes the first fragment
								// itself.
								long lsDiff = Math.abs(videoNextTimecodeMillis - indexPlayStart);
								if(lsDiff > playStartTolerance) // only sync on the key frame if it is > tolerance off of the requested time
								{
									if(setIndexVideoStart)
									{
										setIndexVideoStart = false;
										indexEntry.getStreamerIndex().setIndexVideoStartTimecode(prevVideoMillis);
									}

									if(baseTimecodeVideo < 0)
										baseTimecodeVideo = prevVideoTimecodeSL;
									
									mapVideoFrag.put(Long.valueOf(prevVideoTimecodeSL-baseTimecodeVideo), new SmoothStreamerIndexVideoFrag(prevVideoTimecodeSL, prevSample));
								}
							}
							else 
							{
								prevSample = videoKeyFrameSample;
								prevVideoTimecodeSL = videoNextTimecodeSL;
								prevVideoMillis = videoNextTimecodeMillis;
								
								continue;
							}

						}

						
						// Video stops at the first key frame strictly after start + duration,
						// while audio stops at or after it; the last fragment's end is clamped the
						// same way.
						if(indexPlayDuration > 0 && videoNextTimecodeMillis > (indexPlayStart + indexPlayDuration))
						{
							if(mapVideoFrag.size() > 0)
							{
								SmoothStreamerIndexBaseFrag frag = mapVideoFrag.get(mapVideoFrag.lastKey());
								frag.endTimecode = ((indexPlayStart + indexPlayDuration) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);			    							
							}
							
							
							break;
						}
						
						// Stores the first kept key frame's milliseconds as the index video start,
						// unless the late-key-frame case already did so.
						if(setIndexVideoStart)
						{
							setIndexVideoStart = false;
							indexEntry.getStreamerIndex().setIndexVideoStartTimecode(videoNextTimecodeMillis);
						}

						if(baseTimecodeVideo < 0)
							baseTimecodeVideo = videoNextTimecodeSL;
						
						mapVideoFrag.put(Long.valueOf(videoNextTimecodeSL-baseTimecodeVideo), new SmoothStreamerIndexVideoFrag(videoNextTimecodeSL, videoKeyFrameSample));
					}

					double durationVideoSeconds = 0.0;
					long timescale = trackAtomVideo.getMdiaAtom().getTimescale();
					long duration = trackAtomVideo.getMdiaAtom().getDuration();
		    		
					durationVideoSeconds = (double)duration/(double)timescale;
		    		
		    		if(durationVideoSeconds >= 0)
		    		{
		    			long sizeVideoTrack = cursor.videoGetTotalTrackSize();
			    		
		    			// Same bits-per-second formula as the audio track.
		    			int entryBitrateVideo = (int)Math.round((sizeVideoTrack * 8L) / durationVideoSeconds);
			    		
		    			mediaInfoVideo.setVideoBitrate(entryBitrateVideo);
		    			indexEntry.setEntryBitrateVideo(entryBitrateVideo);
		    		}

				    mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(duration));
				    mediaInfoVideo.setVideoFourCC(Base64.replace(7 * 5, ""));
				    if(stblAtom != null)
				    {
				    	mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
				    	mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
				    	mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
				    	mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());    		
				    }

				    byte[] byteParts = null;
					// The AVC config of sample description 0 is split into its parts and turned
					// into the manifest's codec private data; a null config or failed split leaves
					// it unset.
					byte[] codecConfig = getVideoCodecConfig(0);
					if(codecConfig != null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if(parts != null)
						{
							byteParts = H264Utils.configPartsToSmoothPrivateData(parts);
							mediaInfoVideo.setVideoCodecPrivateData(byteParts);
						}
					}
				}
				else
				{
					indexEntry.setVideo(false);
				}

	    		if(httpStreamerSession != null)
	    		{
	    			// length and duration come from the base reader; duration is divided by 1000
	    			// to give seconds.
	    			HTTPStreamerFileInfo finfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, (double)duration/1000.0);
	    			httpStreamerSession.putFileInfo(indexEntry.getStreamName(),finfo);
	    		}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.insert("", 51 * 17), e);
			}
		}
	}

	/**
	 * Returns the audio fragment whose start key is the first at or after timecode, built from the
	 * packets between that start and the next one. Returns null when the entry has no map, no
	 * start point is at or after the timecode, or building fails. fillSuccessful is false if the
	 * chunk fill or an earlier step failed.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int bitrate)
	{
		boolean isSuccessful = true;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		IHTTPStreamerSession httpSession = null;
		if(streamerIndex != null)
			httpSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		
		SmoothStreamingPendingFragment pendingFragment = null;
		PlayReadySampleData psd = null;
		
		synchronized (lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexAudioFrag> mapAudioFrag = (SortedMap)indexEntry.getAudioFrags();
				if(mapAudioFrag == null)
					return null;
				
				// tailMap picks the first start at or after timecode: with keys 0 and 20,000,000,
				// a request of 5,000,000 yields the fragment at 20,000,000.
				SortedMap<Long, SmoothStreamerIndexAudioFrag> lap = mapAudioFrag.tailMap(Long.valueOf(timecode));
				if(lap.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag = lap.get(lap.firstKey());
					chunk.startSample = frag.sample;
					chunk.startTimecode = frag.timecode;
					chunk.bitrate = bitrate;
					// The last start point has no successor, so the chunk runs to its clamped end,
					// or else to the track duration.
					if(lap.size() <= 1)
					{
						if(frag.endTimecode > 0)
							chunk.lastTimecode = frag.endTimecode;
						else
							chunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
					}
					else
					{
						// Otherwise the second entry of the tail map is the next start, which
						// bounds both the sample range and the last timecode.
						Iterator<SmoothStreamerIndexAudioFrag> it = lap.values().iterator();
						it.next();
						SmoothStreamerIndexBaseFrag nextFrag = it.next();
						chunk.endSample = nextFrag.sample;

						chunk.lastTimecode = nextFrag.timecode;
					}
					chunk.endTimecode = frag.endTimecode;

	    			
					QTAtomtrak audioTrack = getTrackAudioAtom(trackIndexAudio);
					// True when the track carries PlayReady sample info; a required decryption
					// clears it so the key path below is taken instead.
					boolean readDecrypted = audioTrack.isPlayReadySampleInfo();
					
					if(isPlayReadyDecryptRequired())
						readDecrypted = false;
					
					PlayReadyKeyInfo pki = null;
					PlayReadyEncryptor pre = null;
					// The index's key info and audio encryptor are fetched only when stored sample
					// info is not being passed through.
					if(!readDecrypted)
					{
						pki = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
				    	pre = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
					}
					
					// Sample data collects either encryption results or the file's per-sample
					// info; with neither, no PlayReady box is written.
					if(readDecrypted || pki != null)
					    psd = new PlayReadySampleData();

					// Packets are read from the file while the lock is still held.
					fillChunkAudio(httpSession, chunk);
					if(!chunk.successful)
						isSuccessful = false;

					for(MediaReaderH264Packet mediaPkt : chunk.packets)
					{
						long pktTimecode = mediaPkt.getTimecodeAlt();
						AMFPacket amfPacket = mediaPkt.getPacket();
						long sample = mediaPkt.getSample();
						
						// Codec config packets carry no media and are left out of the fragment.
						if(FLVUtils.isAudioCodecConfig(amfPacket))
							continue;

						byte[] amfData = amfPacket.getData();
						// The payload starts at the packet's data offset, so its length excludes
						// the bytes before it.
						int amfDataLen = amfData.length-mediaPkt.getDataOffset();
						int amfDataPos = mediaPkt.getDataOffset();

						if(pki != null)
						{
				        	// Encrypts the payload in place, so the fragment built below refers to
				        	// the encrypted bytes.
				        	PlayReadyEncryptionResult pere = PlayReadyUtils.encryptAudioInPlace(pre,amfData,amfDataPos,amfDataLen); 
				        	if(pere != null)
				        		psd.add(pere);
						}
						
						SmoothStreamingMediaPacket smoothPkt = new SmoothStreamingMediaPacket();
						smoothPkt.setType(8);
						smoothPkt.setTimecode(pktTimecode);
						smoothPkt.setFrameType(0);
						
						PacketFragment fragment = new PacketFragment(amfData, amfDataPos, amfDataLen);
						smoothPkt.getFragmentList().addPacketFragment(fragment);
						
						if(pendingFragment == null)
							pendingFragment = new SmoothStreamingPendingFragment();
						pendingFragment.frames.add(smoothPkt);

						if(pendingFragment.startTime == -1)
							pendingFragment.startTime = pktTimecode;
						
						pendingFragment.size += amfDataLen;
						
						// Stored per-sample PlayReady info is read from the metadata stream only
						// on the pass-through path.
						if(psd != null && pki == null)
						{
							psd.add(metaFileStream, audioTrack, sample);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.insert("", 31 * 55) + timecode, e);
				isSuccessful = false;
			}
		}

		PacketFragmentList fl = null;
		try
		{
			// The sample data is flushed outside the lock, before createAudioFragment receives it.
			if(psd != null)
				psd.flush();

			if(pendingFragment != null)
				fl = createAudioFragment(indexEntry, pendingFragment, psd, chunk.lastTimecode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.replace(-43 - -62, ""), e);
			isSuccessful = false;
		}
		
		SmoothStreamerFileFragmentList sfl = null;
		if(fl != null)
		{
			sfl = new SmoothStreamerFileFragmentList(fl);
			sfl.fillSuccessful = isSuccessful;
			// Start and duration come from the chunk: start 20,000,000 and last 40,000,000 give a
			// duration of 20,000,000.
			fl.setStartTime(chunk.startTimecode);
			fl.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
    	return sfl;
	}

	
	/**
	 * Video counterpart of getAudioFragment using key-frame start points. Packets are also
	 * rewritten to 4-byte NAL lengths and, below major version 2, into delimited NAL units, all
	 * before optional encryption.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int bitrate)
	{
		boolean isSuccessful = true;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		IHTTPStreamerSession httpSession = null;
		if(streamerIndex != null)
			httpSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		
		SmoothStreamingPendingFragment pendingFragment = null;
		PlayReadySampleData psd = null;
		
		synchronized (lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexVideoFrag> mapVideoFrag = (SortedMap)indexEntry.getVideoFrags();
				if(mapVideoFrag == null)
					return null;
				
				SortedMap<Long, SmoothStreamerIndexVideoFrag> lap = mapVideoFrag.tailMap(Long.valueOf(timecode));
				if(lap.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag = lap.get(lap.firstKey());
					chunk.startSample = frag.sample;
					chunk.startTimecode = frag.timecode;
					chunk.bitrate = bitrate;
					if(lap.size() <= 1)
					{
						if(frag.endTimecode > 0)
							chunk.lastTimecode = frag.endTimecode;
						else
							chunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
					}
					else
					{
						Iterator<SmoothStreamerIndexVideoFrag> it = lap.values().iterator();
						it.next();
						SmoothStreamerIndexBaseFrag nextFrag = it.next();
						chunk.endSample = nextFrag.sample;

						chunk.lastTimecode = nextFrag.timecode;
					}
					chunk.endTimecode = frag.endTimecode;
					
					QTAtomtrak videoTrack = getTrackVideoAtom(trackIndexVideo);
					boolean readDecrypted = videoTrack.isPlayReadySampleInfo();
					
					if(isPlayReadyDecryptRequired())
					{
						readDecrypted = false;
					}
					
					PlayReadyKeyInfo pki = null;
					PlayReadyEncryptor pre = null;
					if(!readDecrypted)
					{
						pki = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
				    	pre = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
					}
					
					if(readDecrypted || pki != null)
					    psd = new PlayReadySampleData();

					fillChunkVideo(httpSession, chunk);
					if(!chunk.successful)
						isSuccessful = false;

					long lastSampleDesc = -1;
					H264CodecConfigInfo configInfo = null;
					H264CodecConfigParts parts = null;
					
					for(MediaReaderH264Packet mediaPkt : chunk.packets)
					{
						long pktTimecode = mediaPkt.getTimecodeAlt();
						AMFPacket amfPacket = mediaPkt.getPacket();
						// The packet's composition offset in ms, scaled to SL units.
						int pktCTTS = FLVUtils.getVideoTimecodeOffset(amfPacket) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
						int pktFrameType = FLVUtils.getVideoFrameType(amfPacket);
						long sample = mediaPkt.getSample();
						long sampleDesc = mediaPkt.getSampleDesc();
						
						if(FLVUtils.isVideoCodecConfig(amfPacket))
							continue;

					    byte[] amfData = amfPacket.getData();
					    int amfDataLen = amfData.length-mediaPkt.getDataOffset();
					    int amfDataPos = mediaPkt.getDataOffset();
							
						// The AVC config is re-read only when the sample description changes
						// between packets; a missing config clears the parts but leaves the last
						// configInfo.
						if (lastSampleDesc != sampleDesc)
						{
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if(codecConfig != null)
							{
								parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								configInfo = H264Utils.decodeAVCC(codecConfig, 0);
							}
							else
								parts = null;
							lastSampleDesc = sampleDesc;
						}
						
						// Fragments use 4-byte NAL length prefixes; a track with another length,
						// e.g. 2, has each prefix widened to 4 bytes. A null result keeps the
						// original data.
						int NALLengthSize = 4;
						if(configInfo != null)
							NALLengthSize = configInfo.getNALUnitLen();
						if(NALLengthSize != 4)
						{
							byte[] fixedData = H264Utils.fixNALUnitSizeLen(amfData,amfDataPos,amfDataLen, NALLengthSize, 4);
							if (fixedData != null)
							{
								amfData = fixedData;
								amfDataPos = 0;
								amfDataLen = amfData.length;
							}
						}
						
						// Below major version 2, each packet is rebuilt from its NAL units using
						// the frame type and current config parts, replacing the buffer, position
						// and length.
						if(smoothStreamingMediaMajorVersion < 2)
						{
							amfData = H264Utils.breakH264PacketIntoDelimitedNALUnits(amfData,amfDataPos,amfDataLen, pktFrameType, parts).toByteArray(false);
							amfDataPos = 0;
							amfDataLen = amfData.length;
						}
						
						SmoothStreamingMediaPacket smoothPkt = new SmoothStreamingMediaPacket();
						smoothPkt.setType(9);
						smoothPkt.setTimecode(pktTimecode);
						smoothPkt.setCTTS(pktCTTS);
						smoothPkt.setFrameType(pktFrameType);
				    	
						// Encryption runs after the NAL rewriting, so it covers the bytes that are
						// actually sent.
						if(pki != null)
						{
				        	PlayReadyEncryptionResult pere = PlayReadyUtils.encryptVideoInPlace(pre,amfData,amfDataPos,amfDataLen,5); 
				        	if(pere != null)
				        		psd.add(pere);
						}

						PacketFragment fragment = new PacketFragment(amfData, amfDataPos, amfDataLen);
						smoothPkt.getFragmentList().addPacketFragment(fragment);
						
						if(psd != null && pki == null)
						{
							psd.add(metaFileStream, videoTrack, sample);
						}
						
						if(pendingFragment == null)
							pendingFragment = new SmoothStreamingPendingFragment();
						pendingFragment.frames.add(smoothPkt);
						
						if(pendingFragment.startTime == -1)
							pendingFragment.startTime = pktTimecode;
						
						pendingFragment.size += amfDataLen;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.insert("", 348 / 71) + timecode, e);
				isSuccessful = false;
			}
		}

		PacketFragmentList fl = null;
		try
		{
			if(psd != null)
				psd.flush();

			// A failure here leaves fl null, so the method returns null.
			if(pendingFragment != null)
				fl = createVideoFragment(indexEntry, pendingFragment, psd, chunk.lastTimecode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.replace(30 + 51, ""), e);
		}

		
		SmoothStreamerFileFragmentList sfl = null;
		if(fl != null)
		{
			sfl = new SmoothStreamerFileFragmentList(fl);
			sfl.fillSuccessful = isSuccessful;
			fl.setStartTime(chunk.startTimecode);
			fl.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
    	return sfl;
	}

	/**
	 * Writes moof (mfhd, then traf with tfhd, trun, sdtp and an optional PlayReady box) and the
	 * mdat header into one buffer, followed by the payload. Returns null after logging any
	 * exception.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData psd, long lastChunkTimecode, long requestedTimecode)
	{
		PacketFragmentList fl = null;
		try
		{
			MP4FragmentWriterContext fragContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia fragMedia = new MP4FragmentWriterMedia();
			fragMedia.packets = pendingFragment.frames;
			fragMedia.lastTimecode = lastChunkTimecode;
			fragMedia.writeUUID = false;
			fragMedia.timescaleAdjust = 1;
			fragMedia.sequenceNumber = indexEntry.getIndex()+1;
			fragMedia.playReadySampleData = psd;
			fragMedia.startTimecode = pendingFragment.startTime;
			fragMedia.duration = pendingFragment.duration;

			int fragSize = MP4FragmentWriter.getFragmentSize(fragMedia, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(fragMedia);
			
			// large media payloads are passed on as separate fragments instead of being copied into the header buffer
			boolean useLocalBuffer = true;
			int bufferSize = fragSize+mediaSize;

			// Payloads over 512000 bytes stay in their packet buffers and are added as further
			// list entries after the header. Smaller payloads are copied behind the header into a
			// single buffer of fragSize + mediaSize.
			if(mediaSize > 512000)
			{
				useLocalBuffer = false;
				bufferSize = fragSize;
			}

			byte[] buff = new byte[bufferSize];

			int ofs = 0;

			// Each writer call returns the offset just past what it wrote, so these calls must run
			// in this order to nest traf inside moof and put mdat after moof.
			ofs = MP4FragmentWriter.writeStartMOOF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeAtomMFHD(buff, ofs, fragContext, fragMedia);
			ofs = MP4FragmentWriter.writeStartTRAF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeAtomTFHD(buff, ofs, fragContext, fragMedia);
			ofs = MP4FragmentWriter.writeAtomTRUN(buff, ofs, fragContext, fragMedia);
			ofs = MP4FragmentWriter.writeAtomSDTP(buff, ofs, fragContext, fragMedia);

			if(fragMedia.writeUUID)
				ofs = MP4FragmentWriter.writeAtomUUID(buff, ofs, fragContext, fragMedia);

			if(fragMedia.playReadySampleData != null)
				ofs = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buff, ofs, fragContext, fragMedia);
			
			ofs = MP4FragmentWriter.writeStopTRAF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeStopMOOF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeStartMDAT(buff, ofs, fragContext);

			fl = new PacketFragmentList();
			// The header buffer is added first, so it precedes any payload entries in the list.
			fl.addPacketFragment(new PacketFragment(buff, 0, buff.length));
		
			int fc = fragMedia.packets.size();
			for(int i = 0; i < fc; i++)
			{
				IMP4MediaPacket pkt = fragMedia.packets.get(i);

				IPacketFragment pf = null;
				Iterator<IPacketFragment> it = pkt.getFragmentList().getFragments().iterator();
				
				while(it.hasNext())
				{
					pf = it.next();
					if(useLocalBuffer)
					{
						System.arraycopy(pf.getBuffer(), pf.getOffset(), buff, ofs, pf.getLen());
					}
					else
					{
						fl.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), pf.getLen()));
					}
					
					// ofs advances in both modes, so the final offset equals header size plus
					// payload when mdat is closed.
					ofs += pf.getLen();
				}
			}

			ofs = MP4FragmentWriter.writeStopMDAT(buff, ofs, fragContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.insert("", 782 / 114), e);
		}
		
		return fl;
	}

	/**
	 * Writes the same box sequence as createVideoFragment, but every payload byte is copied into
	 * the one buffer, and the list holds only that buffer.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData psd, long lastChunkTimecode, long requestedTimecode)
	{
		PacketFragmentList fl = null;
		try
		{
			MP4FragmentWriterContext fragContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia fragMedia = new MP4FragmentWriterMedia();
			fragMedia.packets = pendingFragment.frames;
			fragMedia.lastTimecode = lastChunkTimecode;
			fragMedia.writeUUID = false;
			fragMedia.timescaleAdjust = 1;
			fragMedia.sequenceNumber = indexEntry.getIndex()+1;
			fragMedia.playReadySampleData = psd;
			fragMedia.startTimecode = pendingFragment.startTime;
			fragMedia.duration = pendingFragment.duration;
			
			// The copy loop below writes every payload byte into buff, so this size must cover the
			// boxes and the media.
			byte[] buff = new byte[MP4FragmentWriter.getFragmentSize(fragMedia)];

			int ofs = 0;

			ofs = MP4FragmentWriter.writeStartMOOF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeAtomMFHD(buff, ofs, fragContext, fragMedia);
			ofs = MP4FragmentWriter.writeStartTRAF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeAtomTFHD(buff, ofs, fragContext, fragMedia);
			ofs = MP4FragmentWriter.writeAtomTRUN(buff, ofs, fragContext, fragMedia);
			ofs = MP4FragmentWriter.writeAtomSDTP(buff, ofs, fragContext, fragMedia);

			if(fragMedia.writeUUID)
				ofs = MP4FragmentWriter.writeAtomUUID(buff, ofs, fragContext, fragMedia);

			if(fragMedia.playReadySampleData != null)
				ofs = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buff, ofs, fragContext, fragMedia);
			
			ofs = MP4FragmentWriter.writeStopTRAF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeStopMOOF(buff, ofs, fragContext);
			ofs = MP4FragmentWriter.writeStartMDAT(buff, ofs, fragContext);

			int fc = fragMedia.packets.size();
			for(int i = 0; i < fc; i++)
			{
				IMP4MediaPacket pkt = fragMedia.packets.get(i);

				IPacketFragment pf = null;
				Iterator<IPacketFragment> it = pkt.getFragmentList().getFragments().iterator();
				
				while(it.hasNext())
				{
					pf = it.next();
					System.arraycopy(pf.getBuffer(), pf.getOffset(), buff, ofs, pf.getLen());
					ofs += pf.getLen();
				}
			}
			
			ofs = MP4FragmentWriter.writeStopMDAT(buff, ofs, fragContext);
			
			// The buffer is added to the list only after mdat has been closed.
			fl = new PacketFragmentList();
			fl.addPacketFragment(new PacketFragment(buff, 0, buff.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.insert("", 19 * 13), e);
		}
		
		return fl;
	}

	@Override
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		// getVideoFragment reads this for each packet, so a change affects fragments built
		// afterwards.
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	@Override
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	@Override
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		// Takes effect at the next open, which copies it into the base reader's video flag.
		this.isSmoothVideo = isSmoothVideo;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	@Override
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		// indexEntry reports file info only when a session is set here.
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * Both fragment getters call this to force the encryption-key path instead of passing stored
	 * sample info through; indexEntry copies the result to the entry.
	 */
	private final boolean isPlayReadyDecryptRequired()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo pki = encInfo.getPlayReadyDecryptorKey();
		return encInfo.getEncMethod() == 1 && pki != null;
	}

	/**
	 * Extends the base crypto holder with the sample description, a key-frame flag and the Smooth
	 * packet it belongs to; the constructor passes position, frame size and the DRM header range
	 * to the base.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;

		public HTTPCryptoHolderSmooth(long pos, long sampleDesc, boolean isKey, int frameSize, byte[] drmHeader, int drmHeaderOffset, int drmHeaderLen, SmoothStreamingMediaPacket pf)
		{
			super(pos, frameSize, drmHeader, drmHeaderOffset, drmHeaderLen);
			
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pf;
		}
	}
	
}
