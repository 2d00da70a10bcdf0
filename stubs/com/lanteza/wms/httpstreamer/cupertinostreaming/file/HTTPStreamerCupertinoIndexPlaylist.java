// Stand-in for the media server host: the HLS playlist index class, used by the module only as a logger name.
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

public class HTTPStreamerCupertinoIndexPlaylist
{
}
