// Stand-in for the media server host: in-memory registry of DVR stream managers per application instance, DVR id and stream name.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class DvrStreamManagerUtils
{
	private static Map<IApplicationInstance, Map<String, IDvrStreamManager>> managers = new WeakHashMap<IApplicationInstance, Map<String, IDvrStreamManager>>();

	public static synchronized void putStreamManager(IApplicationInstance appInstance, String dvrManagerId, String streamName, IDvrStreamManager dvrManager)
	{
		Map<String, IDvrStreamManager> appManagers = managers.get(appInstance);
		if (appManagers == null)
		{
			appManagers = new HashMap<String, IDvrStreamManager>();
			managers.put(appInstance, appManagers);
		}
		appManagers.put(dvrManagerId + "/" + streamName, dvrManager);
	}

	/**
	 * @param create the stand-in creates no manager (there is no recorder): only registered ones are found
	 */
	public static synchronized IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrManagerId, String streamName, boolean create)
	{
		Map<String, IDvrStreamManager> appManagers = managers.get(appInstance);
		if (appManagers == null)
			return null;
		return appManagers.get(dvrManagerId + "/" + streamName);
	}
}
