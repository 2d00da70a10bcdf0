package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

/**
 * A named multicast authorizer, shared by everyone who acquires its name through
 * {@link SmoothStreamingMulticastAuthorizers}: started once by the first and shut down once by the last.
 */
public class SmoothStreamingMulticastAuthorizer
{
	protected String name = null;
	protected boolean running = false;

	public SmoothStreamingMulticastAuthorizer(String name)
	{
		this.name = name;
	}

	/**
	 * Called once, by the first holder; later holders share the running instance.
	 */
	public void init()
	{
		running = true;
	}

	/**
	 * Called once, by the last holder, since earlier holders may still be using it.
	 */
	public void shutdown()
	{
		running = false;
	}
}
