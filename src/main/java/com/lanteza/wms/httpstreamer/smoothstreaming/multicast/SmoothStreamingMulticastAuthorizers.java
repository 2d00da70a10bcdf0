/*
 * Keeps one shared SmoothStreamingMulticastAuthorizer per name and counts its users through
 * numeric entry ids. acquireAuthorizer finds or creates the entry for a name, registers a new id
 * for it, and calls init outside the lock only when it has just created the entry. getAuthorizer
 * maps an id back to its authorizer. releaseAuthorizer drops an id and, when it was the entry's
 * last one, removes the name and calls shutdown outside the lock. Every map and counter change
 * happens under the one lock of the instance returned by getInstance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers {

	/**
	 * Guards the lazy creation in getInstance so concurrent callers get the same instance.
	 */
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		SmoothStreamingMulticastAuthorizers ret;
		synchronized(staticLock)
		{
			if(instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			ret = instance;
		}
		
		return ret;
	}
	
	/**
	 * ids holds every id currently handed out for this name; once it is empty, the entry is
	 * removed by name.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	/**
	 * Starts at 1 and only increases, so acquired ids are at least 1 and are not reused by this
	 * instance.
	 */
	private long nextEntryId = 1;
	private Map<Long, AuthorizerEntry> authorizersById = new HashMap<Long,AuthorizerEntry>();
	private Map<String, AuthorizerEntry> authorizersByName = new HashMap<String,AuthorizerEntry>();
	private Object lock = new Object();
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long entryId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		
		Long entryIdLong = new Long(entryId);

		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = authorizersById.get(entryIdLong);
			if(authorizerEntry != null)
				authorizer = authorizerEntry.authorizer;
		}

		
		return authorizer;
	}
	
	/**
	 * Returns false for an id that is unknown or has already been released, so releasing the same
	 * id twice returns true and then false.
	 */
	public boolean releaseAuthorizer(long entryId)
	{
		boolean ret = false;
		Long entryIdLong = new Long(entryId);
		boolean shutdown = false;
		AuthorizerEntry authorizerEntry = null;

		synchronized(lock)
		{
			authorizerEntry = authorizersById.remove(entryIdLong);
			if(authorizerEntry != null)
			{
				ret = true;
				authorizerEntry.ids.remove(entryIdLong);
				if(authorizerEntry.ids.size() <= 0)
				{
					authorizersByName.remove(authorizerEntry.name);
					shutdown = true;
				}
			}
		}
		
		// shutdown runs after the lock is released, so other callers are not held up while it
		// runs.
		if(shutdown)
		{
			try {
				authorizerEntry.authorizer.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.replace(-3 - -9, ""), e);
			}
		}
		
		return ret;
	}
	
	public long acquireAuthorizer(String authorizerName)
	{
		return acquireAuthorizer(authorizerName, 0);
	}

	/**
	 * Acquiring the same name twice yields two ids, for example 1 and 2, that share one
	 * authorizer, and init is called only on the first acquire.
	 */
	public long acquireAuthorizer(String authorizerName, int flags)
	{
		long entryId = -1;
		boolean init = false;
		
		AuthorizerEntry authorizerEntry = null;
		
		synchronized(lock)
		{
			authorizerEntry = authorizersByName.get(authorizerName);
			if(authorizerEntry == null)
			{
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.name = authorizerName;
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(authorizerName);
				init = true;
				authorizersByName.put(authorizerName, authorizerEntry);
			}
			
			entryId = nextEntryId;
			Long entryIdLong = new Long(entryId);
			authorizerEntry.ids.add(entryIdLong);
			authorizersById.put(entryIdLong, authorizerEntry);
			nextEntryId++;
		}
		
		
		if(init)
		{
			try
			{
				authorizerEntry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.insert("", 48 - 47), e);
			}	
		}
		
		return entryId;
	}

}
