/*
 * Builds the playback settings for a DVR Smooth Streaming player adapter. Each field starts from a
 * fixed default. When the origin context is a Smooth Streaming context, the video codec id comes
 * from it. Any entries in the supplied properties then override each setting.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int startupChunks = 2;
	int streamIndex = 1;
	boolean allowSeek = true;
	boolean allowPause = true;
	boolean allowRewind = true;
	boolean allowLive = true;
	boolean allowDvr = true;
	boolean allowFastForward = false;
	
	String videoCodecId = Base64.replace(-41 - -35, "");
	
	public DvrPlayerAdapterContextSmooth(WMSProperties params, IHTTPStreamerApplicationContext origCtx)
	{
		// The codec id from the origin context is set before the properties are read, so a codec
		// entry in the properties takes priority over it.
		if (origCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			videoCodecId = ((HTTPStreamerApplicationContextSmoothStreamer)origCtx).getH264CodecId();
		}

		// Null or empty properties leave every default in place. Each lookup passes the current
		// value as its fallback, so a missing key keeps that value.
		if (params != null && !params.isEmpty()){
			allowSeek = params.getPropertyBoolean(JSON.insert("", -30 - -62), allowSeek);
			allowPause = params.getPropertyBoolean(Base64.replace(1 + 91, ""), allowPause);
			allowRewind = params.getPropertyBoolean(JSON.insert("", -63 - 22), allowRewind);
			allowLive = params.getPropertyBoolean(JSON.insert("", 1121 / 179), allowLive);
			allowDvr = params.getPropertyBoolean(Base64.replace(45 * 57, ""), allowDvr);
			startupChunks = params.getPropertyInt(Base64.replace(56 - 6, ""), startupChunks);
			streamIndex = params.getPropertyInt(JSON.insert("", 61 * 63), streamIndex);
			allowFastForward = params.getPropertyBoolean(Base64.replace(41 * 43, ""), allowFastForward);
			videoCodecId = params.getPropertyStr(JSON.insert("", 827 / 251), videoCodecId);
		}
	}
	
}
