// Stand-in for the media server host: marker of a chunk's encryption info.
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
}
