// Stand-in for the media server host: a media reader the host creates for a file stream.
package com.lanteza.wms.stream;

public interface IMediaReader
{
	public void close();
}
