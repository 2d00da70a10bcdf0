/*
 * Tests the registry of multicast authorizers: each name gets one shared authorizer, each acquire
 * gives its own id, and the authorizer runs until the last id for its name is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shared authorizers: one per name, started by its first holder and shut down by its last.
 */
public class SmoothStreamingMulticastAuthorizersTest
{
	/**
	 * This is a process-wide singleton, so each test uses its own name and releases every id it
	 * acquired to leave no holder behind.
	 */
	private SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();

	@Test
	public void oneNameAcquiredTwiceSharesOneAuthorizerUntilBothRelease()
	{
		long id1 = authorizers.acquireAuthorizer("shared");
		long id2 = authorizers.acquireAuthorizer("shared");
		// Acquiring the same name twice gives two ids for one authorizer.
		assertNotEquals(id1, id2);
		SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id1);
		assertSame(authorizer, authorizers.getAuthorizer(id2));
		assertTrue(authorizer.running);

		assertTrue(authorizers.releaseAuthorizer(id1));
		// One holder is left, so the authorizer keeps running, while the released id no longer
		// resolves.
		assertTrue(authorizer.running);
		assertNull(authorizers.getAuthorizer(id1));

		assertTrue(authorizers.releaseAuthorizer(id2));
		assertFalse(authorizer.running);
		assertNull(authorizers.getAuthorizer(id2));
	}

	@Test
	public void unknownIdGivesNoAuthorizerAndReleasesNothing()
	{
		long id = authorizers.acquireAuthorizer("kept");
		SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id);

		assertNull(authorizers.getAuthorizer(id + 1000));
		assertFalse(authorizers.releaseAuthorizer(id + 1000));
		// Releasing an unknown id gives false and does not stop the shared authorizer.
		assertTrue(authorizer.running);
		authorizers.releaseAuthorizer(id);
	}
}
