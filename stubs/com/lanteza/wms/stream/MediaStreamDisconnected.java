// Stand-in for the media server host: a stream with no client connection (used to read files for HTTP sessions).
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStreamBase
{
}
