/*
 * Holds video track metadata and converts it to and from a versioned big-endian binary layout
 * using DataOutputStream and DataInputStream. serialize always writes version 2: version byte,
 * bitrate, width, height, duration, FourCC, codec private data as a short length plus bytes, then
 * display width and height. deserialize reads the same order and reads display size only when the
 * version is above 1; otherwise display size stays equal to track size. Both log and swallow
 * errors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Information container for video MediaInfo information 
 */
public class SmoothStreamingMediaInfoVideo {

	/**
	 * -1 marks a numeric field that was never set.
	 */
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	/**
	 * Null is written as length 0, and a length of 0 reads back as null.
	 */
	private byte[] videoCodecPrivateData = null;

	public SmoothStreamingMediaInfoVideo() {

	}

	/**
	 * Reads only fragData[offset..offset+len); on failure it still returns the object with
	 * whatever fields were read before the error.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] fragData, int offset, int len) {
		SmoothStreamingMediaInfoVideo videoInfo = new SmoothStreamingMediaInfoVideo();

		try {
			ByteArrayInputStream istream = new ByteArrayInputStream(fragData, offset, len);
			DataInputStream dis = new DataInputStream(istream);

			// read version
			byte version = dis.readByte();

			// video stream; display size defaults to the track size
			videoInfo.videoBitrate = dis.readInt();
			videoInfo.displayWidth = videoInfo.videoWidth = dis.readInt();
			videoInfo.displayHeight = videoInfo.videoHeight = dis.readInt();
			videoInfo.videoTrackDuration = dis.readLong();

			videoInfo.videoFourCC = dis.readUTF();

			// Read as a signed short, so only positive lengths allocate codec data.
			short videoCodecSize = dis.readShort();
			if (videoCodecSize > 0) {
				videoInfo.videoCodecPrivateData = new byte[videoCodecSize];
				dis.read(videoInfo.videoCodecPrivateData);
			}

			// Version 1 data ends after the codec data, so display size keeps the track-size
			// defaults set above.
			if (version > 1) {
				videoInfo.displayWidth = dis.readInt();
				videoInfo.displayHeight = dis.readInt();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.replace(1016 / 174, ""), e);
		}

		return videoInfo;
	}

	/**
	 * Returns the encoded bytes, or null if writing failed.
	 */
	public byte[] serialize() {
		byte[] repeaterBytes = null;

		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream mux = new DataOutputStream(ostream);
			// use the latest version
			mux.writeByte(2);
			mux.writeInt(videoBitrate);
			mux.writeInt(videoWidth);
			mux.writeInt(videoHeight);
			mux.writeLong(videoTrackDuration);

			mux.writeUTF(videoFourCC == null ? "" : videoFourCC);
			if (videoCodecPrivateData != null) {
				// The length is cast to short, matching the signed readShort in deserialize.
				mux.writeShort((short) videoCodecPrivateData.length);
				mux.write(videoCodecPrivateData);
			} else
				mux.writeShort(0);
			// version 2
			mux.writeInt(displayWidth);
			mux.writeInt(displayHeight);
			repeaterBytes = ostream.toByteArray();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.replace(63 - 1, ""), e);
		}

		return repeaterBytes;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC() {
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC) {
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration() {
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration) {
		this.videoTrackDuration = videoTrackDuration;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getVideoCodecPrivateData() {
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData) {
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
}
