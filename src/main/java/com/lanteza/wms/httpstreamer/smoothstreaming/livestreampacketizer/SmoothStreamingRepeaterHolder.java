/*
 * Carries one repeater event from the live Smooth Streaming packetizer and converts it to and from
 * bytes. serialize writes a header made of a 4-byte length, a version byte, type, repeaterType,
 * sequence, fragmentId and startTime, followed by fields chosen by repeaterType. Any media or
 * fragment-header bytes are returned separately as the data part of the serialized holder.
 * deserialize reads the same layout and expects those data bytes to sit directly after the header
 * in the same array. The static factory builds the text-message variant.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder {

	/**
	 * Event kinds stored in repeaterType; each one selects which extra fields follow the common
	 * header in both serialize and deserialize.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;
	
	/**
	 * Only the low byte is written and it is read back sign-extended, so values outside -128..127
	 * change on a round trip, for example 200 comes back as -56.
	 */
	private int type = 0;

	private int repeaterType = 0;
	/**
	 * sequence and fragmentId stay at -1 until they are set or read from bytes.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	private long startTime = 0;
	private String repeaterMessage = null;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public SmoothStreamingRepeaterHolder()
	{
		
	}
	
	/**
	 * Builds a REPEATER_MSG holder, whose serialized header carries the text through writeUTF.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
		item.setRepeaterType(REPEATER_MSG);
		item.setRepeaterMessage(repeaterMessage);
		return item;
	}

	/**
	 * Reads a 4-byte header size, then the header of that size starting at hoffset+4. Every
	 * payload field that follows is taken from the bytes after the header. On any failure it
	 * returns an item with whatever fields were already filled and defaults for the rest.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] hdata,int hoffset,int hlen)
	{
		SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
		
		try
		{
			int offset = 0;
			// With fewer than 4 bytes the item keeps repeaterType 0, which matches no case, so
			// callers get an empty event.
			if (hlen < 4)
				return item;
			int size = BufferUtils.byteArrayToInt(hdata, hoffset + offset, 4);offset += 4;
			// The declared size must fit in the bytes after the length field; for example, hlen 30
			// allows a size of at most 26.
			if (size > hlen - offset)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.insert("", 15 + 71) + size + "" + hlen);
				return item;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(hdata, hoffset + offset, size);
			DataInputStream dais = new DataInputStream(bais);

			// offset now marks the first byte after the header, which is where the payload starts.
			offset += size;
			@SuppressWarnings("unused")
			int version = dais.readByte();
			
			item.type = dais.readByte();
			item.repeaterType = dais.readByte();
			item.sequence = dais.readLong();
			item.fragmentId = dais.readLong();
			item.startTime = dais.readLong();

			// An unknown repeaterType leaves only the common fields filled.
			switch (item.repeaterType) {
				case REPEATER_STARTFRAGMENT:
					break;
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					item.mediaPacket = new SmoothStreamingMediaPacket();
					item.mediaPacket.setTimecode(dais.readLong());
					item.mediaPacket.setFrameType(dais.readByte());
					item.mediaPacket.setType(dais.readByte());
					// The remainder of the array after the header becomes the packet's single
					// fragment.
					item.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(hdata, hoffset + offset, hlen - offset));
					break;
				case REPEATER_SETFRAGMENTHEADER:
					int mlen = dais.readShort();
					if (mlen > 0)
					{
						byte[] mb = new byte[mlen];
						dais.read(mb);
						item.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mb, 0, mb.length);
					}
				
					mlen = dais.readShort();
					if (mlen > 0)
					{
						byte[] mb = new byte[mlen];
						dais.read(mb);
						item.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mb, 0, mb.length);
					}
					
					item.fragmentHeader = new SmoothStreamingFragmentHeader();
					// As with media packets, everything after the header is taken as the fragment
					// header data.
					item.fragmentHeader.setHeaderData(new PacketFragment(hdata, hoffset + offset, hlen - offset));
					break;
				case REPEATER_ENDFRAGMENT:
					item.endTime = dais.readLong();
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null;
					
					try
					{
						licenseURL = dais.readUTF();	
						// An empty string becomes null, mirroring serialize, which writes "" when
						// no URL is set.
						if(licenseURL != null && licenseURL.length() <= 0)
							licenseURL = null;
						
						mlen = dais.readShort();
						if (mlen > 0)
						{
							keyId = new byte[mlen];
							dais.read(keyId);
						}
					
						mlen = dais.readShort();
						if (mlen > 0)
						{
							checksum = new byte[mlen];
							dais.read(checksum);
						}
					}
					catch(Exception e) 
					{
						// This inner catch lets a key info object still be built from the fields
						// read before the failure.
						WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.insert("", -19 - -56), e);
					}
					
					item.playReadyKeyInfo = new PlayReadyKeyInfo();
					item.playReadyKeyInfo.setLicenseURL(licenseURL);
					item.playReadyKeyInfo.setKeyId(keyId);
					item.playReadyKeyInfo.setChecksum(checksum);

					break;
				}
				case REPEATER_MSG:
					item.repeaterMessage = dais.readUTF();
					break;
			}
		}
		catch (Exception e) {
			// Errors in the common header or in the other cases end up here, and the partly filled
			// item is still returned.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.insert("", 51 * 17), e);
		}

		return item;
	}

	/**
	 * Builds the header in memory and patches its length afterwards. Payload bytes go into
	 * data/doffset/dlen rather than into the header. For REPEATER_ADDFRAGMENTMEDIAPACKET and
	 * REPEATER_SETFRAGMENTHEADER, mediaPacket or fragmentHeader must be set; otherwise the outer
	 * catch logs the exception and the holder comes back without a header.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized holder = new SmoothStreamingRepeaterHolderSerialized();
		// The timecode comes from getTimecode, so it is derived from startTime.
		holder.timecode = this.getTimecode();
		holder.type = 9;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// fill in length of header later
			dos.writeInt(0);
			
			// version
			dos.writeByte(1);
			dos.writeByte(type);
			dos.writeByte(repeaterType);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);

			switch (repeaterType) {
				case REPEATER_STARTFRAGMENT:
					break;
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeByte(mediaPacket.getFrameType());
					dos.writeByte(mediaPacket.getType());
			        PacketFragmentList fragmentList = mediaPacket.getFragmentList();
			        List<IPacketFragment> fragments = fragmentList.getFragments();
			        // A single fragment is passed through by buffer, offset and length without
			        // copying. Several fragments are joined into one new array in list order. An
			        // empty list leaves data unset.
			        if(fragments.size() == 1)
			        {
			        	IPacketFragment packetFragment = fragments.get(0);
			        	holder.data = packetFragment.getBuffer();
			        	holder.doffset = packetFragment.getOffset();
			        	holder.dlen = packetFragment.getLen();
			        }
			        else if(fragments.size() > 1)
			        {
			        	byte[] packetBuffer = new byte[fragmentList.size()];
			        	int size = 0;
			        	for (IPacketFragment packetFragment : fragments) {
			        		System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), packetBuffer, size, packetFragment.getLen());
			        		// size is the write position in packetBuffer and advances by each
			        		// fragment's length.
			        		size += packetFragment.getLen();
			        	}
			        	
			        	holder.data = packetBuffer;
			        	holder.doffset = 0;
			        	holder.dlen = packetBuffer.length;
			        }
					break;
				case REPEATER_SETFRAGMENTHEADER:
					
					byte[] mediaInfoAudioBuf = null;
					byte[] mediaInfoVideoBuf = null;
					
					if(mediaInfoAudio != null)
						mediaInfoAudioBuf = mediaInfoAudio.serialize();
					if(mediaInfoVideo != null)
						mediaInfoVideoBuf = mediaInfoVideo.serialize();
					
					// A zero-length prefix marks an absent media info, which deserialize skips
					// because it only reads when mlen > 0.
					if(mediaInfoAudioBuf != null)
					{
						dos.writeShort(mediaInfoAudioBuf.length);
						dos.write(mediaInfoAudioBuf);
					}
					else
						dos.writeShort(0);
					
					if(mediaInfoVideoBuf != null)
					{
						dos.writeShort(mediaInfoVideoBuf.length);
						dos.write(mediaInfoVideoBuf);
					}
					else
						dos.writeShort(0);
					
					PacketFragment fragment = fragmentHeader.getHeaderData();
					// An empty header fragment sends no data part.
					if(fragment.getLen() > 0)
					{
						holder.data = fragment.getBuffer();
						holder.doffset = fragment.getOffset();
						holder.dlen = fragment.getLen();
					}
					
					break;
				case REPEATER_ENDFRAGMENT:
					dos.writeLong(endTime);
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null;
					
					if(playReadyKeyInfo != null)
					{
						licenseURL = playReadyKeyInfo.getLicenseURL();
						keyId = playReadyKeyInfo.getKeyId();
						checksum = playReadyKeyInfo.getChecksum();
					}
					
					// writeUTF cannot take null, so a missing URL is sent as an empty string.
					if(licenseURL == null)
						licenseURL = "";
					
					dos.writeUTF(licenseURL);
					
					if(keyId != null)
					{
						dos.writeShort(keyId.length);
						dos.write(keyId);
					}
					else
						dos.writeShort(0);
					
					if(checksum != null)
					{
						dos.writeShort(checksum.length);
						dos.write(checksum);
					}
					else
						dos.writeShort(0);
					break;
				}
				case REPEATER_MSG:
					// A null repeaterMessage makes writeUTF throw; the outer catch then leaves the
					// holder without a header.
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] hdr = baos.toByteArray();
			int hsize = hdr.length;
			// The stored length excludes the 4-byte length field itself. For REPEATER_ENDFRAGMENT
			// the header is 4+1+1+1+8+8+8+8 = 39 bytes, so 35 is written here.
			hsize -= 4;

			// This overwrites the zero placeholder written first, which is why that placeholder
			// must stay at offset 0.
			BufferUtils.intToByteArray(hsize, hdr, 0, 4);

			holder.header = hdr;
			holder.hoffset = 0;
			holder.hlen = hdr.length;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.insert("", 5 + 4), e);
		}
		
		return holder;
	}
	
	public int getRepeaterType() {
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTimecode() {
		// Integer division truncates, so any remainder of startTime below one unit of
		// MILLISTOSILVERLIGHT is dropped.
		return this.startTime / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket() {
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket) {
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}
	
	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
}
