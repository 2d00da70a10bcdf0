package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * Handed to the packetizer by a caller that feeds data fragments; the packetizer only holds it.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
}
