// Stand-in for the media server host: an authentication handler.
package com.lanteza.wms.authentication;

public interface IAuthenticate
{
}
