// Stand-in for the media server host: a published (live) stream.
package com.lanteza.wms.stream;

public class MediaStream extends MediaStreamBase
{
	// the extension of a stream given without an "ext:" prefix
	public static final String BASE_STREAM_EXT = "flv";
}
