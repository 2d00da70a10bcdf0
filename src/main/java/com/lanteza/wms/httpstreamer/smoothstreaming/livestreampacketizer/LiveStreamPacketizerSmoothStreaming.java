/*
 * Collects a live stream's audio and video into timed fragments and keeps a live manifest built
 * from them. Packets reach a replaceable packet handler, which drives the per-track calls: start a
 * fragment, add media packets, end it, then set its header. Setting the header moves the pending
 * fragment into the stored fragment list, trims old fragments and rebuilds the manifest strings
 * under ismcXMLLock. Each audio and video step is also recorded as a repeater item under
 * reapeaterItemsLock, with one sequence counter shared by both tracks. Data fragments skip the
 * pending stage and are stored directly.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;
	/**
	 * Factor from milliseconds to the timecode units used by fragments: 1 ms is 10000 units, so a
	 * 24000 ms setting becomes 240,000,000 units.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	public static final long SECONDSTOSILVERLIGHT = 10000000;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;

	/**
	 * Stored fragment lists keyed by start timecode; the constructor arguments 9, 8 and 18 are the
	 * same type codes that the repeater items carry for video, audio and data.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments that have been started but whose header has not arrived yet, keyed by start
	 * timecode; setFragment...Header removes the entry and hands it to storeFragment.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Initial manifest text, returned by getXMLISMC until updateISMCXML first runs with at least
	 * one stored fragment.
	 */
	protected String xmlISMC = JSON.insert("", 49 * 41);
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every xml* field so that a reader never sees strings from two different manifest
	 * builds; it is also shared with dataTracks and exposed through getManifestLock.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Replaced by internalResetStream, so other code should not keep a reference to an older
	 * handler.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
    protected int smoothFragmentMaximumAudioDuration = 20000;

    /**
     * Per-track counters that number fragments from 0 in start order; they are never reset,
     * including on clearFragment calls.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;

	/**
	 * Negative turns fragment logging off, 0 logs every fragment, and N logs fragment ids 0
	 * through N.
	 */
	protected int maxChunkLogCount = 10;

	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * Shared by both repeater lists, repeaterSeq and the PlayReady key and encryptors, so one lock
	 * orders all of them.
	 */
	protected Object reapeaterItemsLock = new Object();
    /**
     * Counts repeater items added to either track; getRepeaterLastSeqence reads it as one combined
     * sequence.
     */
    protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
    /**
     * Non-null only when init or setPlayReadKeyInfo received complete key info; updateISMCXML adds
     * protection text only in that case.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;

	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	
	protected boolean xmlIsLiveData = false;
	
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Stays empty unless the unique-track-id setting is on, in which case init sets a fixed piece
	 * plus 8 random characters that goes into every stream index in the manifest.
	 */
	private String trackIdPrefix = "";
	
	/**
	 * Property value in milliseconds; updateISMCXML multiplies it by 10000 when writing the
	 * manifest header.
	 */
	private long manifestDuration = 0;
	
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	/**
	 * Both repeater lists share reapeaterItemsLock; 8 and 9 are the audio and video type codes.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		this.repeaterListAudio = new SmoothStreamingRepeaterList(this.reapeaterItemsLock, 8);
		this.repeaterListVideo = new SmoothStreamingRepeaterList(this.reapeaterItemsLock, 9);
	}

	@Override
	public void init(String mediaStreamName, String outStreamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init has to run first because getProperties below reads this packetizer's own
		// properties.
		super.init(mediaStreamName, outStreamName, appInstance, packetizerItem);
		
		// The context is fetched with its creation flag set to true and is later cast to the
		// smooth-streaming context when the video codec id is substituted.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.insert("", 39 * 57), true);
		contextStr = appInstance.getContextStr() + "";
		contextStr += mediaStreamName;

		// Settings come from two levels; where both are read, the application-level call runs
		// second and takes the stream-level value as its default, so the application value wins
		// when it is set.
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		readAheadSize = props.getPropertyInt(Base64.replace(828 / 195, ""), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(JSON.insert("", 26 - -61), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.insert("", 2 - -40), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(JSON.insert("", 69 + 100), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.replace(892 / 232, ""), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(JSON.insert("", -48 - -61), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.replace(123 - 40, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.insert("", 1009 / 145), smoothRepeaterMinFragmentCount);

		// Read with a default of 0, in which case the manifest header carries a duration of 0.
		this.manifestDuration = props.getPropertyLong(JSON.insert("", 29 - 10), this.manifestDuration);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.insert("", 24 - 10), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.insert("", 21 * 43), smoothFragmentTargetAudioDuration);
        smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.insert("", 2 + 26), smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo = props.getPropertyBoolean(JSON.insert("", 3 - 58), alignAudioWithVideo);

		// The same field is read under two keys; the second key wins when present and otherwise
		// keeps the first result.
		maxChunkLogCount = props.getPropertyInt(Base64.replace(715 / 149, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.replace(53 - -25, ""), maxChunkLogCount);
		
		packetSortTime = props.getPropertyInt(JSON.insert("", 23 * 55), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.insert("", 4 + 103), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(JSON.insert("", 591 / 130), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(JSON.insert("", -49 - 50), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(JSON.insert("", 75 + 57), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(JSON.insert("", 1264 / 216), dataEventFrequency);
		
		// All three fragment lists get the same buffer and manifest limits, so audio, video and
		// data trim and report on equal terms.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.insert("", -16 - -21), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.replace(11 * 3, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.replace(25 * 47, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.insert("", 17 + 9), smoothStreamingMediaMinorVersion);

		// Four lookups decide the unique-track-id flag: a default at stream level, then at
		// application level, then the flag itself at each level, each later read falling back to
		// the earlier result.
		boolean uniqueTrackIdDefault = props.getPropertyBoolean(Base64.replace(89 + 14, ""), false);
		uniqueTrackIdDefault = appProps.getPropertyBoolean(Base64.replace(5 * 39, ""), uniqueTrackIdDefault);
		boolean uniqueTrackId = props.getPropertyBoolean(Base64.replace(102 - 81, ""), uniqueTrackIdDefault);
		uniqueTrackId = appProps.getPropertyBoolean(JSON.insert("", 31 - -4), uniqueTrackId);
		if (uniqueTrackId)
			trackIdPrefix=Base64.replace(42 - 22, "") + HTTPStreamerUtils.getRandomString(8)+ "";
		
			
		// A null result is replaced by empty key info so the module hook can still fill it in;
		// info that is still incomplete after the hook is dropped, which leaves the stream
		// unprotected.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,mediaStreamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, mediaStreamName, playReadyKeyInfo);
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		if (playReadyKeyInfo != null)
		{
			setPlayReadKeyInfo(playReadyKeyInfo);
		}
				
		// Runs after every setting and the PlayReady state are assigned.
		packetHandler.init(this);
	}

	/**
	 * Audio and video each get their own encryptor built from the same key info; key and
	 * encryptors are swapped together under the repeater lock, and passing null removes both.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;				
			}
		}

		// Logging happens outside the lock and only when a key was set.
		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 28 - -21) + this.contextStr + JSON.insert("", 95 + 35) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.insert("", 57 * 33) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	
    /**
     * Reads under the same lock as setPlayReadKeyInfo so the caller gets the most recently set
     * key.
     */
    public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
    	PlayReadyKeyInfo res=null;
		synchronized(this.reapeaterItemsLock)
		{
			res = this.playReadyKeyInfo;
		}		
    	return res;
    }
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards all per-stream packetizing state: a new handler replaces the old one, and audio and
	 * video lose both pending and stored fragments, each clear also emitting a clear repeater
	 * item. Data fragments are not cleared here.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 25 + 38) + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Marks the packetizer as active with the arrival time, then passes that same time to the
	 * handler so both use one clock reading.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long currentTickMillis = System.currentTimeMillis();
		this.touch(currentTickMillis);
		packetHandler.handlePacket(currentTickMillis, stream, packet);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> rh, long sequence)
	{
		this.repeaterListAudio.getRepeaterItems(rh, sequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Unlike the per-track getters, this returns the shared counter, which rises by one for every
	 * audio or video repeater item.
	 */
	public long getRepeaterLastSeqence()
	{
		long res=-1;
	 	synchronized(this.reapeaterItemsLock)
		{
	 		res = this.repeaterSeq;
		}
		return res;
	}

	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long sequence)
	{
		this.repeaterListVideo.getRepeaterItems(repeaterItems, sequence);
	}

    /**
     * Adding the item and bumping repeaterSeq share one lock hold, so a reader never sees the
     * counter ahead of the list. Trimming is asked for only when a fragment ends; it keeps at
     * least smoothRepeaterMinFragmentCount items and smoothRepeaterTargetDuration, measured
     * against the older of the two tracks' newest stored fragments.
     */
    private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder rh, boolean trim)
    {
    	synchronized(this.reapeaterItemsLock)
    	{
    		this.repeaterListAudio.addRepeaterItem(rh);
    		this.repeaterSeq++;
    		if (trim)
    			this.repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
    	}
    }

    private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder rh, boolean trim)
    {
    	synchronized(this.reapeaterItemsLock)
    	{
    		this.repeaterListVideo.addRepeaterItem(rh);
    		this.repeaterSeq++;
    		if (trim)
    			this.repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
    	}
    }

    /**
     * Turns a finished pending fragment into a stored fragment, adds it under its start timecode,
     * trims the list and rebuilds the manifest, so every stored fragment costs one full manifest
     * rebuild.
     */
    private final void storeFragment(SmoothStreamingFragments sfs, SmoothStreamingPendingFragment mfFragment, SmoothStreamingFragmentHeader mfh, long minLastStartTimecode)
    {
    	SmoothStreamingFragment sFragment = new SmoothStreamingFragment();
    	sFragment.setStartTimecode(mfFragment.startTime);
    	// Stop is start plus duration, so the duration must already be set by endFragment...; for
    	// data fragments it comes from addDataFragment.
    	sFragment.setStopTimecode((mfFragment.startTime+mfFragment.duration));
    	sFragment.setMediaInfoAudio(mfFragment.mediaInfoAudio);
    	sFragment.setMediaInfoVideo(mfFragment.mediaInfoVideo);
    	sFragment.setDuration(mfFragment.duration);

    	PacketFragmentList pfl = sFragment.getFragmentList();
    	// Byte layout of a stored fragment: the header data first, then each frame's fragments in
    	// arrival order; nothing is copied here, only fragment references are added.
    	pfl.addPacketFragment(mfh.getHeaderData());

    	for(IMP4MediaPacket mmpFrame : mfFragment.frames)
    		pfl.addPacketFragments(mmpFrame.getFragmentList());

    	sfs.addFragment(sFragment.getStartTimecode(), sFragment);

    	// Trimming uses the older track's newest start timecode, so one track cannot drop
    	// fragments the other still lists.
    	sfs.trim(minLastStartTimecode);

    	updateISMCXML();
    }

    /**
     * Clears pending and stored audio and rebuilds the manifest; if video and data are also empty,
     * updateISMCXML changes nothing and the previous strings stay in place.
     */
    public void clearFragmentAudio()
    {
    	pendingAudioFragments.clear();
    	audioFragments.clear();
    	updateISMCXML();

		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    	rh.setType(8);
    	rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);

    	addAudioRepeaterItem(rh, false);
    }

    /**
     * Registers an empty pending fragment under its start time; a second start with the same time
     * replaces the earlier pending entry but still takes a new id.
     */
    public void startFragmentAudio(long startTime)
    {
    	SmoothStreamingPendingFragment mfFragment = new SmoothStreamingPendingFragment();
    	mfFragment.startTime = startTime;
    	mfFragment.fragmentId = this.nextFragmentIdAudio;
    	this.nextFragmentIdAudio++;
    	this.pendingAudioFragments.put(new Long(startTime), mfFragment);
    	
		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setFragmentId(mfFragment.fragmentId);
    	rh.setType(8);
    	rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
    	rh.setStartTime(startTime);

    	addAudioRepeaterItem(rh, false);
    }

    /**
     * A null buffer is ignored; a buffer whose start time has no pending fragment, because it was
     * never started or its header was already set, is logged as a warning and dropped.
     */
    public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mmpBuffer)
    {
    	if (mmpBuffer == null)
    		return;

    	SmoothStreamingPendingFragment mfFragment = this.pendingAudioFragments.get(new Long(startTime));
    	if (mfFragment != null)
    	{
        	mfFragment.frames.add(mmpBuffer);

    		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    		rh.setFragmentId(mfFragment.fragmentId);
        	rh.setType(8);
        	rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
        	rh.setStartTime(startTime);
        	rh.setMediaPacket(mmpBuffer);

        	addAudioRepeaterItem(rh, false);
    	}
    	else
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", 582 / 88) + getContextStr() + JSON.insert("", 16 - -10) + startTime);
    }

    /**
     * Returns the smaller of the two tracks' newest start timecodes, counting only positive
     * values; for example audio 5,000,000 and video 4,800,000 gives 4,800,000, audio only gives
     * the audio value, and neither gives -1.
     */
    private final long getMinLastStartTimecode()
    {
    	long aTime = audioFragments.getLastStartTimecode();
    	long vTime = videoFragments.getLastStartTimecode();

    	if (aTime > 0 && vTime > 0)
    		return Math.min(aTime, vTime);

    	if (aTime > 0)
    		return aTime;

    	if (vTime > 0)
    		return vTime;

    	return -1;
    }

    /**
     * Removing the pending entry ends the fragment's pending stage, so later packets for this
     * start time are rejected; a header for an unknown start time is ignored without logging.
     */
    public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader mfh, SmoothStreamingMediaInfoAudio mediaInfoAudio)
    {
    	SmoothStreamingPendingFragment mfFragment = this.pendingAudioFragments.remove(new Long(startTime));

    	if (mfFragment != null)
    	{
    		mfFragment.mediaInfoAudio = mediaInfoAudio;

    		storeFragment(audioFragments, mfFragment, mfh, getMinLastStartTimecode());

    		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    		rh.setFragmentId(mfFragment.fragmentId);
        	rh.setType(8);
    		rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
    		rh.setStartTime(startTime);
    		rh.setFragmentHeader(mfh);
    		rh.setMediaInfoAudio(mediaInfoAudio);
        	
        	addAudioRepeaterItem(rh, false);

    		// With maxChunkLogCount 10 this logs ids 0 to 10, that is eleven fragments; the
    		// duration is divided by 10000 to print milliseconds.
    		if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || mfFragment.fragmentId <= maxChunkLogCount))
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 47 + 99) + getContextStr() + Base64.replace(811 / 216, "") + mfFragment.fragmentId + JSON.insert("", 392 / 67) + mfFragment.frames.size() + Base64.replace(57 * 25, "") + mfFragment.duration / 10000L);
    		}
    	}
    }

    /**
     * Rebuilds a duration from the frame timecodes: it sums the gaps between consecutive frames
     * and then the gap from the last frame to lastFragmentStartTime, which callers pass as the
     * fragment end time. A negative gap is replaced by the last non-negative gap. Frames at 100,
     * 200, 150 with end 300 give 100 + 100 + 150 = 350; with no frames the result is 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment curFragment, long lastFragmentStartTime)
    {
    	long calcDur = 0;
    	long lastFrameTime = -1;
    	long lastFrameDur = 0;
    	for(IMP4MediaPacket mmpFrame : curFragment.frames)
		{
			long frameTime = mmpFrame.getTimecode();
			// The first frame only sets the reference time; it has no earlier frame to measure a
			// gap from.
			if (lastFrameTime >= 0)
			{
				long frameDur = frameTime - lastFrameTime;
				if (frameDur < 0)
				{
					frameDur = lastFrameDur;
				}
				else
				{
					lastFrameDur = frameDur;
				}
				calcDur += frameDur;
			}
			lastFrameTime = frameTime;
		}

		// Skipped when there are no frames, so an empty fragment keeps 0.
		if (lastFrameTime >= 0)
		{
			long frameDur = lastFragmentStartTime - lastFrameTime;
			if (frameDur < 0)
				frameDur = lastFrameDur;

			calcDur += frameDur;
		}	
		return calcDur;
    }
    
    /**
     * Sets the duration but leaves the fragment pending; it is stored only when
     * setFragmentAudioHeader arrives, which must come after this call for the stored stop time to
     * be right.
     */
    public void endFragmentAudio(long startTime, long endTime)
    {
    	SmoothStreamingPendingFragment curFragment = pendingAudioFragments.get(new Long(startTime));
		if (curFragment != null)
		{
			curFragment.duration = endTime - startTime;
			// A negative end-minus-start falls back to the frame-based duration.
			if (curFragment.duration < 0)
				curFragment.duration = recalculateDuration(curFragment, endTime);

			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(curFragment.fragmentId);
        	rh.setType(8);
			rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			rh.setStartTime(startTime);
			rh.setEndTime(endTime);
        	// The end item is the only audio repeater item that triggers trimming.
        	addAudioRepeaterItem(rh, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", -32 - -64) + getContextStr() + Base64.replace(47 * 27, "") + startTime);
    }

    /**
     * Video counterpart of clearFragmentAudio, emitting a clear repeater item of type 9.
     */
    public void clearFragmentVideo()
    {
    	pendingVideoFragments.clear();
    	videoFragments.clear();
    	updateISMCXML();
    	
		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    	rh.setType(9);
    	rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);

    	addVideoRepeaterItem(rh, false);
    }

    /**
     * Same as startFragmentAudio, using the video pending map, id counter and type 9.
     */
    public void startFragmentVideo(long startTime)
    {
    	SmoothStreamingPendingFragment mfFragment = new SmoothStreamingPendingFragment();
    	mfFragment.startTime = startTime;
    	mfFragment.fragmentId = this.nextFragmentIdVideo;
    	this.nextFragmentIdVideo++;
    	this.pendingVideoFragments.put(new Long(startTime), mfFragment);
    	
		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
		rh.setFragmentId(mfFragment.fragmentId);
    	rh.setType(9);
    	rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
    	rh.setStartTime(startTime);
    	
    	addVideoRepeaterItem(rh, false);
    }

    /**
     * Same rules as addFragmentAudioMediaPacket, applied to pending video fragments.
     */
    public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mmpBuffer)
    {
    	if (mmpBuffer == null)
    		return;

    	SmoothStreamingPendingFragment mfFragment = pendingVideoFragments.get(new Long(startTime));
    	if (mfFragment != null)
    	{
        	mfFragment.frames.add(mmpBuffer);

    		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    		rh.setFragmentId(mfFragment.fragmentId);
        	rh.setType(9);
        	rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
        	rh.setStartTime(startTime);
        	rh.setMediaPacket(mmpBuffer);

        	addVideoRepeaterItem(rh, false);
    	}
    	else
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", -65 - -13) + getContextStr() + Base64.replace(872 / 165, "") + startTime);
    }
    

    /**
     * Video counterpart of setFragmentAudioHeader; the stored fragment carries the video media
     * info, which the manifest later reads from videoFragments.
     */
    public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader mfh, SmoothStreamingMediaInfoVideo mediaInfoVideo)
    {
    	SmoothStreamingPendingFragment mfFragment = this.pendingVideoFragments.remove(new Long(startTime));

    	if (mfFragment != null)
    	{
    		mfFragment.mediaInfoVideo = mediaInfoVideo;
    		storeFragment(this.videoFragments, mfFragment, mfh, this.getMinLastStartTimecode());

    		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
    		rh.setFragmentId(mfFragment.fragmentId);
        	rh.setType(9);
    		rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
    		rh.setStartTime(startTime);
    		rh.setFragmentHeader(mfh);
    		rh.setMediaInfoVideo(mediaInfoVideo);

	    	this.addVideoRepeaterItem(rh, false);

	    	if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || mfFragment.fragmentId <= maxChunkLogCount))
	    	{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 36 + 77) + this.getContextStr() + JSON.insert("", 268 / 41) + mfFragment.fragmentId + JSON.insert("", 33 - 59) + mfFragment.frames.size() + JSON.insert("", 861 / 126) + mfFragment.duration / 10000L);
	    	}
    	}
    }

    /**
     * Same as endFragmentAudio: the duration falls back to recalculateDuration when negative, the
     * fragment stays pending until its header arrives, and the end item trims the video repeater
     * list.
     */
    public void endFragmentVideo(long startTime, long endTime)
    {
    	SmoothStreamingPendingFragment curFragment = this.pendingVideoFragments.get(new Long(startTime));
        if (curFragment != null)
		{
			curFragment.duration = endTime - startTime;
			if (curFragment.duration < 0)
				curFragment.duration = recalculateDuration(curFragment, endTime);

			SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();
			rh.setFragmentId(curFragment.fragmentId);
        	rh.setType(9);
			rh.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			rh.setStartTime(startTime);
			rh.setEndTime(endTime);
	        addVideoRepeaterItem(rh, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(38 + 2, "") + this.getContextStr() + Base64.replace(1273 / 209, "") + startTime);
    }

    /**
     * Rebuilds every manifest string from the stored fragments. Each track's text is built under
     * that fragment list's own lock, and all results are published together under ismcXMLLock. Any
     * exception is logged and the previous strings are kept.
     */
    public void updateISMCXML()
    {
		try
		{
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer dataTrackXml = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();

			// Sizes are read once before building, so a fragment added during the build shows up
			// only on the next rebuild.
			int videoFragCount = videoFragments.size();
			int audioFragCount = audioFragments.size();
			int dataFragCount = dataFragments.size();

			// With no fragments on any track nothing is rebuilt and the earlier manifest strings
			// stay.
			if (videoFragCount > 0 || audioFragCount > 0 || dataFragCount > 0)
			{
				// Element 0 is used as the first start timecode, 1 as the last stop timecode and 2
				// as a duration; null means the track does not report a range.
				long[] audioStartStop = audioFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
				long[] videoStartStop = videoFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
				// The window length is the target duration in timecode units, raised to either
				// track's reported duration if longer; a 24000 ms target gives 240,000,000.
				long apDuration = this.smoothManifestTargetDuration * 10000L;

				if (audioStartStop != null)								
					apDuration = Math.max(apDuration, audioStartStop[2]);
				if (videoStartStop != null)
					apDuration = Math.max(apDuration, videoStartStop[2]);

				long apStartTimecode = -1;
				long apStopTimecode = -1;
				

				if (audioStartStop != null && videoStartStop!= null)
				{
					// both audio and video present
					long fullStart = Math.max(audioStartStop[0], videoStartStop[0]);
					long fullStop = Math.min(audioStartStop[1], videoStartStop[1]);
					long fullDuration = fullStop-fullStart;
					  	
					// Example with a 240,000,000 window: audio 0 to 300,000,000 and video
					// 10,000,000 to 290,000,000 overlap by 280,000,000, which is enough, so the
					// window ends at 290,000,000 and starts at 50,000,000.
					if (fullDuration >= apDuration)
					{
						// intersection of audio and video has enough content for the manifest
						
						apStopTimecode = fullStop;
						apStartTimecode = apStopTimecode - apDuration;
	
						// A window that would begin before 0 is shifted to start at 0 and keeps
						// its full length, so its stop can pass the end of the content.
						if (apStartTimecode < 0)
						{
							apStartTimecode = 0;
							apStopTimecode = apStartTimecode + apDuration;
						}
					}
					else if (fullDuration > 0)
					{
						// A partial overlap is shorter than the window, so the window starts at
						// the overlap start; if that overshoots the later of the two stops it is
						// pulled back to end there, with the same clamp at 0.
						apStartTimecode = fullStart;
						apStopTimecode = apStartTimecode + apDuration;
					
						// manifest window runs past the available content,
						// so end it at the latest stop timecode

						if (apStopTimecode > Math.max(audioStartStop[1], videoStartStop[1]))
						{
							apStopTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
							apStartTimecode = apStopTimecode - apDuration;
						
							if (apStartTimecode < 0)
							{
								apStartTimecode = 0;
								apStopTimecode = apStartTimecode + apDuration;
							}
						}
					}
					else
					{
						// no intersection, let's serve what we have
						apStopTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
						// With no overlap the window is anchored at the later stop of either
						// track.
						apStartTimecode = apStopTimecode - apDuration;
					
						if (apStartTimecode < 0)
						{
							apStartTimecode = 0;
							apStopTimecode = apStartTimecode + apDuration;
						}						
					}					
				}
				else if (audioStartStop != null)
				{
					// audio only
					apStopTimecode = audioStartStop[1];
					// A single present track is handled like the no-overlap case, using that
					// track's stop only.
					apStartTimecode = apStopTimecode - apDuration;

					if (apStartTimecode < 0)
					{
						apStartTimecode = 0;
						apStopTimecode = apStartTimecode + apDuration;
					}					
				}
				else if (videoStartStop != null)
				{
					// video only
					apStopTimecode = videoStartStop[1];
					apStartTimecode = apStopTimecode - apDuration;

					if (apStartTimecode < 0)
					{
						apStartTimecode = 0;
						apStopTimecode = apStartTimecode + apDuration;
					}					
				}				

				// The header is built once and used both in the full manifest and in
				// xmlSmoothStreamingMedia; manifestDuration is converted from milliseconds by
				// multiplying by 10000.
				String smoothStreamingMediaXML = JSON.insert("", 10 + 63) + smoothStreamingMediaMajorVersion + Base64.replace(47 * 15, "") + smoothStreamingMediaMinorVersion + JSON.insert("", 43 * 33) + readAheadSize + Base64.replace(78 + 40, "") + this.manifestDuration * 10000L + JSON.insert("", 1117 / 186) + "\n";
    	
				if (audioFragCount > 0)
				{
					// write audio streamIndex
					synchronized(audioFragments.getLock())
					{
						// Media info is taken from the audio list as a whole rather than per
						// fragment.
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
	
						xmlStreamIndexAudio = Base64.replace(35 * 55, "") + trackIdPrefix + Base64.replace(37 * 53, "") + Base64.replace(19 * 55, "") + Base64.replace(325 / 65, "") + Base64.replace(63 * 55, "") + JSON.insert("", 223 / 63) + "\n";
		
						String audioWaveFormatEx = "";
						// The wave format bytes are added as hex only when present; otherwise that
						// attribute is left out.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioWaveFormatEx = Base64.replace(-17 - -19, "") + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
		
						String xmlTag = mediaInfoAudio.getAudioFourCC();
						xmlQualityLevelAudio = JSON.insert("", 13 * 29) + xmlTag + JSON.insert("", 95 - 76) + mediaInfoAudio.getAudioSamplingRate() + JSON.insert("", 43 * 49) + mediaInfoAudio.getAudioChannels() + Base64.replace(-35 - -26, "") + mediaInfoAudio.getAudioBitsPerSample() + Base64.replace(13 - -34, "") + mediaInfoAudio.getAudioPacketSize() + JSON.insert("", 214 / 44) + mediaInfoAudio.getAudioTag() + "" + audioWaveFormatEx + Base64.replace(5 * 7, "") + "\n";
	
						// Fragments are chosen by the window computed above, with
						// smoothManifestMinFragmentCount passed as a minimum.
						List<long[]> timeInfoList = audioFragments.getTimeInfo(apStartTimecode, apStopTimecode, this.smoothManifestMinFragmentCount);
						
						int i = 0;
						for(long[] timeInfo : timeInfoList)
						{
							i++;
							String duraStr = "";
							// Only the last entry carries an explicit duration, its stop minus
							// start; the earlier entries list just their start timecode.
							if (i == timeInfoList.size())
								duraStr = Base64.replace(50 + 98, "") + (timeInfo[1] - timeInfo[0]) + "";
							
							xmlSamplesAudio.append(Base64.replace(45 * 53, "") + timeInfo[0] + "" + duraStr + JSON.insert("", 7 * 7) + "\n");
						}
					}
				}
		
				if (videoFragCount > 0)
				{	
					// write video streamIndex
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
	
						xmlStreamIndexVideo = Base64.replace(32 - 7, "") + mediaInfoVideo.getVideoWidth() + JSON.insert("", 703 / 156) + mediaInfoVideo.getVideoHeight() + JSON.insert("", 131 / 40) + mediaInfoVideo.getDisplayWidth() + JSON.insert("", 197 / 41) + mediaInfoVideo.getDisplayHeight() + Base64.replace(31 * 31, "") + trackIdPrefix + Base64.replace(102 + 41, "") + Base64.replace(35 * 47, "") + JSON.insert("", 51 * 41) + Base64.replace(-24 - 59, "") + Base64.replace(51 * 9, "") + "\n";
		
						String codecPrivateData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							codecPrivateData = JSON.insert("", -57 - 49) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
		
						String xmlTag = mediaInfoVideo.getVideoFourCC();
						// When the FourCC equals one fixed value and an application context
						// exists, the codec id configured on that context is written instead.
						if (appContext != null && JSON.insert("", 13 * 33).equals(xmlTag))
							xmlTag = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
		
						xmlQualityLevelVideo = Base64.replace(23 - -32, "") + xmlTag + JSON.insert("", -9 - 24) + mediaInfoVideo.getVideoWidth() + JSON.insert("", 7 * 11) + mediaInfoVideo.getVideoHeight() + "" + codecPrivateData + Base64.replace(15 * 21, "") + "\n";
	
						// Video samples use the same window as audio, which keeps the two tracks
						// aligned in the manifest.
						List<long[]> timeInfoList = videoFragments.getTimeInfo(apStartTimecode, apStopTimecode, this.smoothManifestMinFragmentCount);
						int i = 0;
						for(long[] timeInfo : timeInfoList)
						{
							i++;
							String duraStr = "";
							if (i == timeInfoList.size())
								duraStr = JSON.insert("", 1039 / 241) + (timeInfo[1]-timeInfo[0]) + "";
							
							xmlSamplesVideo.append(JSON.insert("", 27 * 15) + timeInfo[0] + "" + duraStr + Base64.replace(97 - 94, "") + "\n");
						}
					}
				}
				
				// Data track text is added only when data fragments exist and a data track handler
				// supplies track details.
				if (dataFragCount > 0)
				{
					appendDataTrackXml(dataTrackXml, apStartTimecode, apStopTimecode, this.dataTrackHandler);
				}
				
				// The key info is read once per rebuild; protection text is present only while key
				// info is set.
				if (playReadyKeyInfo != null)
				{
					String base64Data = "";
					// The key info produces the header bytes from 10240, and they go into the
					// protection text as Base64; without bytes the value is empty.
					byte[] keyData = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (keyData != null)
						base64Data = Base64.encodeBytes(keyData, 8);

					xmlProtection.append(Base64.replace(70 - 4, ""));
					xmlProtection.append(JSON.insert("", -40 - -48) + base64Data + Base64.replace(78 + 120, "") + "\n");		
					xmlProtection.append(JSON.insert("", -61 - 46));		
				}
				
				// The full manifest is assembled and every cached piece replaced in one lock hold,
				// so the getters below return strings from a single build.
				StringBuffer ismc = new StringBuffer();

				synchronized (ismcXMLLock)
				{
					ismc.append(Base64.replace(44 - 42, ""));
					ismc.append(smoothStreamingMediaXML);
					// Fields are assigned even when a track is absent, so an absent track's cached
					// strings become empty.
					this.xmlSmoothStreamingMedia = smoothStreamingMediaXML;

					this.xmlIsAudio = audioFragCount > 0;
					if (this.xmlIsAudio)
					{
						ismc.append(xmlStreamIndexAudio);
						ismc.append(xmlQualityLevelAudio);
						ismc.append(xmlSamplesAudio);
						ismc.append(Base64.replace(45 * 33, ""));
					}
					this.xmlIsVideo = videoFragCount > 0;
					if (this.xmlIsVideo)
					{
						// The combined manifest gets the video stream index with one fixed
						// substring removed, while xmlStreamIndexVideo keeps the full text.
						ismc.append(xmlStreamIndexVideo.replace(JSON.insert("", 967 / 196), ""));
						ismc.append(xmlQualityLevelVideo);
						ismc.append(xmlSamplesVideo);
						ismc.append(JSON.insert("", 57 * 63));
					}
					this.xmlStreamIndexVideo = xmlStreamIndexVideo;
					this.xmlQualityLevelVideo = xmlQualityLevelVideo;
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					
					this.xmlStreamIndexAudio = xmlStreamIndexAudio;
					this.xmlQualityLevelAudio = xmlQualityLevelAudio;
					this.xmlSamplesAudio = xmlSamplesAudio.toString();
					
					
					// Data text is appended after video and before protection; this order sets the
					// element order in the manifest.
					this.xmlIsLiveData = dataFragCount > 0;
					if (this.xmlIsLiveData)
					{
						ismc.append(dataTrackXml);
					}
					
					this.xmlIsProtection = xmlProtection.length() > 0;
					if (this.xmlIsProtection)
					{
						ismc.append(xmlProtection);
					}
					this.xmlProtection = xmlProtection.toString();
					
					// The closing text is appended last, after every optional section.
					ismc.append(JSON.insert("", 305 / 56));
					this.xmlISMC = ismc.toString();
				}				
			}
		}
		catch(Exception e)
		{
			// Building is wrapped as a whole, so a failure in any track leaves all cached strings
			// from the previous build.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.replace(55 - 47, ""), e);
		}

    }

    /**
     * Returns 0 until video media info exists; it reads under the fragment list lock that
     * updateISMCXML also takes.
     */
    public int getVideoBitrate()
    {
    	int videoBitrate = 0;

    	synchronized(videoFragments.getLock())
    	{
    		SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
    		if (mediaInfoVideo != null)
    			videoBitrate = mediaInfoVideo.getVideoBitrate();
    	}
    	return videoBitrate;
    }

    public int getAudioBitrate()
    {
    	int audioBitrate = 0;

    	synchronized(audioFragments.getLock())
    	{
    		SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
    		if (mediaInfoAudio != null)
    			audioBitrate = mediaInfoAudio.getAudioBitrate();
    	}
    	return audioBitrate;
    }

    /**
     * Serves stored fragment bytes by timecode, where exactMatch is passed straight to the
     * fragment list's lookup.
     */
    public PacketFragmentList getAudioPacket(long timecode, boolean exactMatch)
    {
    	return audioFragments.getFragmentBytes(timecode, exactMatch);
    }

    public PacketFragmentList getVideoPacket(long timecode, boolean exactMatch)
    {
    	return getVideoPacket(timecode, exactMatch, 0);
    }

    /**
     * The two-argument overload passes media rate index 0.
     */
    public PacketFragmentList getVideoPacket(long timecode, boolean exactMatch, int mediaRateIdx)
    {
    	return videoFragments.getFragmentBytes(timecode, exactMatch, mediaRateIdx);
    }

    /**
     * Each getter copies its field under ismcXMLLock, matching the lock used when updateISMCXML
     * publishes, so a reader never sees a half-assigned build.
     */
    public String getXMLSmoothStreamingMedia()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlSmoothStreamingMedia;
    	}
		return str;
	}

	public boolean isXMLIsVideo()
	{
       	boolean val=false;
    	synchronized (this.ismcXMLLock)
    	{
    		val=xmlIsVideo;
    	}
		return val;
	}

	public String getXMLStreamIndexVideo()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlStreamIndexVideo;
    	}
		return str;
	}

	public String getXMLQualityLevelVideo()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlQualityLevelVideo;
    	}
		return str;
	}

	public String getXMLSamplesVideo()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlSamplesVideo;
    	}
		return str;
	}

	public boolean isXMLIsAudio()
	{
       	boolean val=false;
    	synchronized (this.ismcXMLLock)
    	{
    		val=xmlIsAudio;
    	}
		return val;
	}

	public boolean isXMLIsData()
	{
       	boolean val=false;
    	synchronized (this.ismcXMLLock)
    	{
    		val=xmlIsData;
    	}
		return val;
	}
	
	public boolean isXMLIsProtection()
	{
       	boolean val=false;
    	synchronized (this.ismcXMLLock)
    	{
    		val=xmlIsProtection;
    	}
		return val;
	}
	
	public String getXMLStreamIndexAudio()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlStreamIndexAudio;
    	}
		return str;
	}

	public String getXMLQualityLevelAudio()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlQualityLevelAudio;
    	}
		return str;
	}

	public String getXMLSamplesAudio()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlSamplesAudio;
    	}
		return str;
	}

	public String getXMLData()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlData;
    	}
		return str;
	}

	public String getXMLProtection()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlProtection;
    	}
		return str;
	}

	/**
	 * The full manifest as last published, or the initial text if no build has happened yet.
	 */
	public String getXMLISMC()
	{
    	String str="";
    	synchronized (this.ismcXMLLock)
    	{
    		str=xmlISMC;
    	}
		return str;
	}

	/**
	 * Takes the longer of the two tracks and converts it to milliseconds: 240,000,000 units gives
	 * 24,000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
	}

	/**
	 * A required duration of 0 always passes; otherwise the stored content must be at least that
	 * long in milliseconds.
	 */
	public boolean testPlaylistDuration(long dur)
	{
		long plDuration = getPlaylistDuration();
		return (dur == 0 || plDuration >= dur);
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() 
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) 
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
    /**
     * Unlike the audio and video clears, no repeater item is emitted and the id counter is kept.
     */
    public void clearFragmentData()
    {
    	dataFragments.clear();
    	updateISMCXML();
    }

	/**
	 * Data fragments have no pending stage or frames: the caller gives the duration directly, and
	 * the stored bytes contain only the header.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader headerFragment)
	{
		SmoothStreamingPendingFragment mfFragment = new SmoothStreamingPendingFragment();
		mfFragment.startTime = startTime;
		mfFragment.duration = duration;
    	mfFragment.fragmentId = this.nextFragmentIdData;
    	this.nextFragmentIdData++;

		// Trimming uses the audio and video newest-start value, so data fragments are kept in line
		// with the media tracks.
		storeFragment(this.dataFragments, mfFragment, headerFragment, this.getMinLastStartTimecode());
	}

	/**
	 * Appends one data stream index to sb: track attributes, a quality level line for each level
	 * supplied by the handler, then one line per data fragment in the window. It appends nothing
	 * when there is no handler, no track info or no quality levels.
	 */
	private final void appendDataTrackXml(StringBuffer sb, long startTime, long endTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler == null)
				return;
			
			SmoothStreamingDataTrack trackInfo = dataTrackHandler.getTrackInfo();
			if (trackInfo == null)
				return;
			
			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = trackInfo.getQualityLevels();
			if (CollectionUtils.isEmpty(qualityLevels))
				return;
			
			// A missing type gets a fixed default, while name, subtype and language are written
			// only when non-empty, each through its own format string.
			String trackType = trackInfo.getType();
			if (StringUtils.isEmpty(trackType))
				trackType = JSON.insert("", 34 - -45);
			
			String trackName = trackInfo.getName();
			if (StringUtils.isEmpty(trackName))
				trackName = "";
			else
				trackName = String.format(JSON.insert("", 23 * 15), trackName);
			
			String trackSubType = trackInfo.getSubType();
			if (StringUtils.isEmpty(trackSubType))
				trackSubType = "";
			else
				trackSubType = String.format(Base64.replace(16 + 93, ""), trackSubType);
			
			String trackLanguage = trackInfo.getLanguage();
			if (StringUtils.isEmpty(trackLanguage))
				trackLanguage = "";
			else
				trackLanguage = String.format(JSON.insert("", 20 - -59), trackLanguage);

			int qualityLevelCount = qualityLevels.size();
			
			// The attribute strings are already formatted or empty, so absent optional attributes
			// leave no trace in the output.
			sb.append(String.format(Base64.replace(285 / 47, ""), trackType, trackSubType, trackName, trackLanguage, qualityLevelCount));
			sb.append("\n");
			
			sb.append(String.format(Base64.replace(1113 / 164, "") + trackIdPrefix + Base64.replace(877 / 226, ""), Base64.replace(759 / 240, ""), Base64.replace(5 - -42, "")));
			sb.append("\n");
			
			// Quality levels are numbered from 0 in the order the handler lists them; a missing
			// bitrate gets a fixed default.
			int qualityLevelIdx = 0;
			for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
			{
				String fourCC = qualityLevel.getFourCC();
				if (StringUtils.isEmpty(fourCC))
					fourCC = "";
				else
					fourCC = String.format(Base64.replace(50 - 18, ""), fourCC);
				
				String bitrate = qualityLevel.getBitrate();
				if (StringUtils.isEmpty(bitrate))
					bitrate = Base64.replace(31 * 33, "");
				
				sb.append(String.format(Base64.replace(19 * 25, ""), qualityLevelIdx, bitrate, fourCC));
				sb.append("\n");
				
				qualityLevelIdx++;
			}
	
			// Uses the same window and minimum count as the audio and video samples, with the last
			// entry carrying its duration.
			List<long[]> timeInfoList = dataFragments.getTimeInfo(startTime, endTime, this.smoothManifestMinFragmentCount);
			
			int i = 0;
			for(long[] timeInfo : timeInfoList)
			{
				i++;
				String duraStr = "";
				if (i == timeInfoList.size())
					duraStr = Base64.replace(986 / 169, "") + (timeInfo[1] - timeInfo[0]) + "";
				
				sb.append(JSON.insert("", 1214 / 196) + timeInfo[0] + "" + duraStr + Base64.replace(803 / 157, "") + "\n");
			}
			
			sb.append(Base64.replace(99 - 83, ""));
		}
		catch(Exception e) 
		{
			// Text appended before the exception stays in sb, so the manifest can include a
			// partial data track.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.replace(25 * 21, ""), e);
		}
	}
	
	/**
	 * Returns only the buffer of the first fragment in the stored list. For fragments from
	 * addDataFragment that is the header data, since nothing else is added; it returns null when
	 * no fragment matches or the list is empty.
	 */
	public byte[] getDataPacket(long timecode, boolean exactMatch)
	{
		if (dataFragments == null)
			return null;
		
		PacketFragmentList packetFragments = dataFragments.getFragmentBytes(timecode, exactMatch);
		if (packetFragments == null)
			return null;
		
		List<IPacketFragment> list = packetFragments.getFragments();
		if (CollectionUtils.isEmpty(list))
			return null;
		
		for(IPacketFragment fragment : list)
		{
			return fragment.getBuffer();
		}

		return null;
	}
}
