// Stand-in for the media server host: plain application, a name and its instances.
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class Application
{
	protected String name;
	protected IVHost vhost;
	protected Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	public Application(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplicationInstance getAppInstance(String name)
	{
		return appInstances.get(name);
	}

	public void addAppInstance(IApplicationInstance appInstance)
	{
		appInstances.put(appInstance.getName(), appInstance);
	}
}
