// Stand-in for the media server host: the exception of a failed licence check.
package com.lanteza.wms.server;

public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
