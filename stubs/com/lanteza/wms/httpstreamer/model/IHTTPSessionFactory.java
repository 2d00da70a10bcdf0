// Stand-in for the media server host: creates the HTTP sessions of an adapter.
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public IHTTPStreamerSession createHTTPSessionInstance();
}
