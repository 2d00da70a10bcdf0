/*
 * Rebuilds a Smooth Streaming packetizer on a repeater edge from serialized repeater holders that
 * arrive as chunked video data. addVideoData gathers chunks into one buffer sized by the frame's
 * total length. Once a frame is complete it deserializes it and sends it to the packetizer looked
 * up in the stream map: fragment start, media packets, headers, end and clear go to video (type 9)
 * or audio (type 8), alongside repeater messages and PlayReady key info. Audio and data chunks are
 * only counted, never stored. close and resetTimecodes just raise a pending-reset flag, which the
 * next video chunk acts on.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Live receiver that rebuilds a Smooth Streaming packetizer on the repeater edge
 * from the repeater messages carried in the video data.
 */
public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver {

	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Frame being assembled from video chunks; null between frames, allocated at the first chunk
	 * with that chunk's tlen.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Resolved stream name; together with packetizerName it is the key for every packetizer
	 * lookup, removal and creation in the stream map.
	 */
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;

	private int videoOffset = 0;

	/**
	 * Starts true, so the very first video chunk also discards state and recreates the packetizer.
	 */
	private boolean resetPending = true;

	/**
	 * Guards resetPending, videoBuffer and videoLevel, since resets can be raised from other
	 * threads than the one feeding video.
	 */
	private Object lock = new Object();

	@Override
	public void init(IMediaStream stream) {
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();

		streamName = this.stream.getName();

		// Only the name part of the parsed id string is used from here on.
		MediaCasterItem streamItem = MediaCasterItem.parseIdString(streamName);
		String origStreamName = streamItem.getName();

		// decode mediacaster names
		if (origStreamName.indexOf(Base64.replace(115 + 111, "")) >= 0) {
			// When decoding returns null, streamName keeps the full stream name from getName, not
			// the parsed name part.
			String realStreamName = LiveMediaStreamURL.decodeURLToStreamName(origStreamName);
			if (realStreamName != null)
				streamName = realStreamName;
		} else
			streamName = origStreamName;

		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr() {
		// Context prefix repeated in every log line of this receiver.
		String contextStr = "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return contextStr;
	}

	/**
	 * Only raises the flag; dropping the partial frame and recreating the packetizer happen later,
	 * on the thread that delivers the next video chunk.
	 */
	protected void internalResetStream() {
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace(-1 + 108, "") + this.getContextStr() + "" + this.packetizerName + "");

		synchronized (lock) {
			resetPending = true;
		}
	}

	@Override
	public void close() {
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 898 / 209) + this.getContextStr() + "" + this.packetizerName + "");
		// Removes the packetizer first; the reset flag then makes any later video chunk start a
		// fresh frame and create a new packetizer.
		this.stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}

	@Override
	public void resetTimecodes() {
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Remove then get-with-create inside the stream map's packetizer lock, so other users of that
	 * lock never see the name without a packetizer; the new instance is marked as a repeater edge.
	 */
	private final void recreatePacketizer() {
		MediaStreamMap streamMap = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 41 * 43) + this.getContextStr() + "" + packetizerName + "");
		synchronized (streamMap.getLiveStreamPacketizerLock()) {
			streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer component = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			component.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed from a total of avail; for example avail 1000 with audioLevel 400 gives
	 * 600.
	 */
	public int getAudioMissing(int avail) {
		return avail - super.audioLevel;
	}

	public int getDataMissing(int avail) {
		return avail - super.dataLevel;
	}

	public int getVideoMissing(int avail) {
		// Read under the lock because addVideoData changes videoLevel under the same lock.
		synchronized (lock) {
			return avail - super.videoLevel;
		}
	}

	public void addAudioData(byte[] buffer, int pos, int len, int tlen, long timecode) {
		// Payload is ignored; the counter wraps to 0 once it reaches tlen, so the next chunk
		// counts toward a new frame.
		super.audioLevel += len;
		if (super.audioLevel >= tlen)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int pos, int len, int tlen, long timecode) {
		super.dataLevel += len;
		if (super.dataLevel >= tlen)
			super.dataLevel = 0;
	}

	/**
	 * Chunks of one frame arrive in order and share tlen; each slice buffer[pos..pos+len) is
	 * copied at videoLevel. Example: tlen 3000 sent as 1000, 1000, 1000 gives levels 1000, 2000,
	 * then 3000, which completes the frame, hands it to tmpBuf and sets the level back to 0.
	 */
	public void addVideoData(byte[] buffer, int pos, int len, int tlen, long timecode) {
		boolean doReset = false;
		byte[] tmpBuf = null;

		/**
		 * receive video buffers from the source packetizer
		 */
		synchronized (lock) {
			if (resetPending) {
				doReset = true;

				videoBuffer = null;
				videoOffset = 0;
				resetPending = false;
			}

			if (videoBuffer == null) {
				videoBuffer = new byte[tlen];
				super.videoLevel = 0;
			}
			try {
				// A chunk that does not fit makes arraycopy throw; it is logged and videoLevel
				// still advances, so frame boundaries keep counting.
				System.arraycopy(buffer, pos, videoBuffer, super.videoLevel, len);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.replace(43 * 27, "") + this.getContextStr() + "" + this.packetizerName + Base64.replace(-47 - 45, "") + e.toString());
			}
			super.videoLevel += len;
			if (super.videoLevel >= tlen) {
				// The finished buffer leaves the lock-protected state here, so deserializing and
				// dispatching run outside the lock.
				tmpBuf = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}

		/**
		 * If we had a restart condition, we need a new packetizer instance.
		 */
		if (doReset) {
			// Recreated before anything is dispatched, so the first frame after a reset reaches a
			// fresh packetizer.
			recreatePacketizer();
		}

		// Stays -1 in the error log when the failure happens before a holder is deserialized.
		int repeatType = -1;

		try {
			/**
			 * If we received buffers for a video data frame the send it to the packetizer. Also make sure we have the new packetizer. If not, create one.
			 */
			if (tmpBuf != null) {
				MediaStreamMap streamMap = stream.getStreams();
				// Passing true creates a packetizer if none exists; a packetizer of any other
				// class makes the frame be dropped.
				ILiveStreamPacketizer component = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (component == null || !(component instanceof LiveStreamPacketizerSmoothStreaming))
					return;

				LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) component;
				packetizer.touch(System.currentTimeMillis());

				// The whole assembled buffer is one holder; a null result drops the frame.
				SmoothStreamingRepeaterHolder repeaterVideo = SmoothStreamingRepeaterHolder.deserialize(tmpBuf, 0, tmpBuf.length);
				if (repeaterVideo != null) {
					repeatType = repeaterVideo.getRepeaterType();
					if (repeatType == SmoothStreamingRepeaterHolder.REPEATER_MSG) {
						String repeaterMessage = repeaterVideo.getRepeaterMessage();
						if (repeaterMessage.equals(Base64.replace(37 * 43, ""))) {
							// create a new instance of the packetizer
							synchronized(streamMap.getLiveStreamPacketizerLock())
							{
								// Same remove-and-create sequence as recreatePacketizer, triggered
								// by a repeater message instead of a local reset.
								streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
								component = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
								component.setRepeaterEdge(true);
								packetizer = (LiveStreamPacketizerSmoothStreaming) component;
							}
						}
					} else if (repeatType == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO) {
						// set PlayReady key info
						packetizer.setPlayReadKeyInfo(repeaterVideo.getPlayReadyKeyInfo());
					} else {
						// Type 9 routes to the video fragment methods and type 8 to the audio
						// ones; holders of any other type are ignored without logging.
						if (repeaterVideo.getType() == 9) {
							switch (repeatType) {
							case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
								// set fragment start time
								packetizer.startFragmentVideo(repeaterVideo.getStartTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
								// add media packet to the fragment
								packetizer.addFragmentVideoMediaPacket(repeaterVideo.getStartTime(), repeaterVideo.getMediaPacket());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
								// set video fragment header
								packetizer.setFragmentVideoHeader(repeaterVideo.getStartTime(), repeaterVideo.getFragmentHeader(), repeaterVideo.getMediaInfoVideo());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
								// end the fragment
								packetizer.endFragmentVideo(repeaterVideo.getStartTime(), repeaterVideo.getEndTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
								// clear fragment data
								packetizer.clearFragmentVideo();
								break;
							// Unknown repeater types are logged with the type and context, and the
							// frame is skipped.
							default:
								WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 9 * 51) + repeatType + "" + this.getContextStr() + "" + this.packetizerName + "");
								break;
							}
						} else if (repeaterVideo.getType() == 8) {
							switch (repeatType) {
							case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
								// set fragment start time
								packetizer.startFragmentAudio(repeaterVideo.getStartTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
								// add media packet to the fragment
								packetizer.addFragmentAudioMediaPacket(repeaterVideo.getStartTime(), repeaterVideo.getMediaPacket());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
								// set audio fragment header
								packetizer.setFragmentAudioHeader(repeaterVideo.getStartTime(), repeaterVideo.getFragmentHeader(), repeaterVideo.getMediaInfoAudio());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
								// end the fragment
								packetizer.endFragmentAudio(repeaterVideo.getStartTime(), repeaterVideo.getEndTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
								// clear fragment data
								packetizer.clearFragmentAudio();
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 70 - 4) + repeatType + "" + this.getContextStr() + "" + this.packetizerName + "");
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception while dispatching is logged with the repeat type and swallowed, so the
			// caller never sees it.
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(31 * 13, "") + repeatType + "" + this.getContextStr() + "" + this.packetizerName + Base64.replace(3 * 15, ""), e);

		}
	}

}
