// Stand-in for the media server host: the RTSP response class, used by the module only as a logger name.
package com.lanteza.wms.rtsp;

public class RTSPResponseMessage
{
}
