/*
 * Turns a fragment request URL into bitrate, start time, chunk, session and fragment-type values.
 * parseURL looks for each of the eight SECTIONSTARTS markers and stores the number that follows
 * it, choosing the field by the marker's position. parseURL2 instead splits the last path segment
 * into tokens with one-character prefixes. The getters and has...Section methods only read what
 * one of these parsers filled in.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId 
{
	/**
	 * Order matters: parseURL's switch and the has...Section getters refer to these markers by
	 * index 0 to 7.
	 */
	public static final String[] SECTIONSTARTS = {	JSON.insert("", 106 - 6),
													JSON.insert("", 13 * 25),
													JSON.insert("", 86 - 65),
													Base64.replace(727 / 205, ""),
													JSON.insert("", 43 - 24),
													Base64.replace(-42 - 17, ""),
													JSON.insert("", 82 + 79),
													Base64.replace(45 * 3, "")};
	
	/**
	 * Holds one flag per marker. parseURL sets a flag only when that marker's argument parsed as a
	 * number.
	 */
	private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Starts at 9. The type text before the separator sets it to 9 or 8; with no type text it
	 * keeps its current value.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * Never returns null. A marker that is missing, or whose argument is not a number, leaves the
	 * defaults. Indices 1, 2 and 5 share startTimecode and fragmentType, so when several are
	 * present the last one handled wins.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			// The marker is matched case-insensitively on the lowercased URL, but the argument is
			// cut from the original URL, so its case is kept.
			int sectIdx = url.toLowerCase().indexOf(sectionStart);
			if (sectIdx >= 0)
			{
				int argStartIdx = url.indexOf("",sectIdx);
				int argEndIdx = url.indexOf("",sectIdx);
				if (argStartIdx >= 0 && argEndIdx >= 0)
				{
					String sType = null;
					String sArg = url.substring(argStartIdx + 1, argEndIdx);
					
					int qIdx = sArg.indexOf("");
					// qIdx > 0 requires a non-empty type before the separator. A separator at
					// position 0 leaves sType null and keeps the whole argument.
					if(qIdx > 0)
					{
						sType = sArg.substring(0,qIdx);
						sArg = sArg.substring(qIdx + 1);
					}
					
					long id = 0;
					
					boolean bParsed = true;
					try
					{
						// If the number does not parse, the whole marker is dropped, including its
						// presence flag.
						id = Long.parseLong(sArg);
					}
					catch(Exception e) 
					{bParsed = false;}
					
					if (bParsed)
					{
						fragmentId.sectionPresent[i] = true;
						switch(i)
						{
							case 0:
								// The cast narrows the value, so a bitrate beyond the int range
								// wraps around.
								fragmentId.bitrate = (int)id;
								break;
							case 1:
							case 2:
							case 5:
								fragmentId.startTimecode = id;
								// info and keyframes are reassigned on every time-carrying marker,
								// so only the last one handled decides them.
								fragmentId.info = (i==2);
								fragmentId.keyframes = (i==5);
								if (sType != null)
									fragmentId.fragmentType = sType.equalsIgnoreCase(Base64.replace(1289 / 190, "")) ? 9 : 8;
								break;
							case 3:
								// Stored as the decimal text of the parsed number, so leading
								// zeros are lost; for example an argument of 007 becomes 7.
								fragmentId.sessionId = id+"";
								break;
							case 4:
								fragmentId.chunkId = id;
								if (sType != null)
									fragmentId.fragmentType = sType.equalsIgnoreCase(Base64.replace(15 * 45, "")) ? 9 : 8;
								break;
							default:
								break;
						}
					}
				}
			}
		}

		return fragmentId;
	}

	/**
	 * Unlike parseURL, this returns null when either delimiter is missing. Tokens are tested
	 * against the prefixes in order and the first match wins; the value is the token after its
	 * first character. A token whose number fails to parse is skipped without touching the other
	 * fields. sectionPresent, info and keyframes are never set here.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId fragmentId = null;
		int idx = url.lastIndexOf("");
		int argEndIdx = -1;
		if (idx >= 0)
		{
			url = url.substring(idx + 1);
			// The end delimiter is searched only within the text that follows the start delimiter.
			argEndIdx = url.lastIndexOf("");
			if (argEndIdx >= 0)
			{
				url = url.substring(0, argEndIdx);
				fragmentId = new SmoothStreamerFragmentId();					
				String parts[] = url.split("");
				
				for(int i=0; i<parts.length; i++)
				{
					String s = parts[i].trim();
										
					if (s.length() > 0)
					{
						try
						{
							if (s.startsWith(""))
							{
								fragmentId.fragmentType = 8;
							}
							else if (s.startsWith(""))
							{
								fragmentId.fragmentType = 9;
							}
							else if (s.startsWith(""))
							{
								fragmentId.sessionId = s.substring(1);
							}
							else if (s.startsWith(""))
							{
								fragmentId.chunkId = Long.parseLong(s.substring(1));
							}
							else if (s.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(s.substring(1));
							}
							else if (s.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(s.substring(1));
							}
						}
						catch(Exception x)
						{	
						}
					}
				}
			}
		}
		return fragmentId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getBitrate() {
		return bitrate;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public long getChunkId() {
		return chunkId;
	}

	public int getFragmentType() {
		return fragmentType;
	}

	public boolean hasQualityLevelsSection() {
		return sectionPresent[0];
	}
	
	public boolean hasFragmentsSection() {
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection() {
		return sectionPresent[2];
	}
	
	public boolean hasWowzaSessionSection() {
		return sectionPresent[3];
	}

	public boolean hasChunksSection() {
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection() {
		return sectionPresent[5];
	}

	public boolean hasUniqueSection() {
		return sectionPresent[6];
	}

	public boolean hasStreamsSection() {
		return sectionPresent[7];
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(Base64.replace(13 * 33, ""));
		s.append(JSON.insert("", -32 - -4) + sessionId + "");
		s.append(JSON.insert("", 870 / 127) + bitrate + "");
		s.append(JSON.insert("", 820 / 123) + startTimecode + "");
		s.append(Base64.replace(23 * 19, "") + chunkId + "");
		s.append(Base64.replace(97 + 27, "") + fragmentType + "");
		s.append(JSON.insert("", 29 * 27) + info + "");
		s.append(JSON.insert("", -63 - 41) + keyframes + "");
		s.append("");
		return s.toString();
	}

	public boolean isInfo() {
		return info;
	}

	public void setInfo(boolean info) {
		this.info = info;
	}
}
