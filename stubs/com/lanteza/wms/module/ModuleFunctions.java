// Stand-in for the media server host: passes an event to the modules of an application instance, calling each module's public method of the event's name.
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls, on each added module, every public method with the event's name and argument count; a
 * failing call is logged and the others still run.
 */
public class ModuleFunctions
{
	protected List<Object> modules = new ArrayList<Object>();

	public void addModule(Object module)
	{
		modules.add(module);
	}

	public void onHTTPSmoothStreamingSessionCreate(IHTTPStreamerSession httpSession)
	{
		call("onHTTPSmoothStreamingSessionCreate", httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(IHTTPStreamerSession httpSession)
	{
		call("onHTTPSmoothStreamingSessionDestroy", httpSession);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(IHTTPStreamerSession httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		call("onHTTPSmoothStreamingPlayReadyCreateVOD", httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		call("onHTTPSmoothStreamingPlayReadyCreateLive", appInstance, streamName, playReadyKeyInfo);
	}

	private void call(String name, Object... args)
	{
		for (Object module : modules)
		{
			for (Method method : module.getClass().getMethods())
			{
				if (!method.getName().equals(name) || method.getParameterTypes().length != args.length)
					continue;
				try
				{
					method.invoke(module, args);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleFunctions.class).error(name, e);
				}
			}
		}
	}
}
