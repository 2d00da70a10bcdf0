// Stand-in for the media server host: creates authentication handlers; the stand-in has none, so it returns no handler.
package com.lanteza.wms.authentication;

import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		return null;
	}
}
