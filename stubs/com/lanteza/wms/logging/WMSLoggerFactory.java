// Stand-in for the media server host: loggers that write to stderr (debug off).
package com.lanteza.wms.logging;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

public class WMSLoggerFactory
{
	private static Map<String, String> globalLogValues = new HashMap<String, String>();

	public static class WMSLogger
	{
		private String name;

		public WMSLogger(String name)
		{
			this.name = name;
		}

		private void log(String level, String msg, Throwable t)
		{
			System.err.println(level + " " + name + ": " + msg);
			if (t != null)
				t.printStackTrace();
		}

		public boolean isDebugEnabled()
		{
			return false;
		}

		public void debug(String msg)
		{
		}

		public void info(String msg)
		{
			log("INFO", msg, null);
		}

		// an access-log line: category, stream, event, status and context
		public void info(String category, IMediaStream stream, String event, String status, int code, String context)
		{
			log("INFO", event + " " + status + " " + code + " " + context, null);
		}

		public void warn(String msg)
		{
			log("WARN", msg, null);
		}

		public void warn(String msg, Throwable t)
		{
			log("WARN", msg, t);
		}

		public void error(String msg)
		{
			log("ERROR", msg, null);
		}

		public void error(String msg, Throwable t)
		{
			log("ERROR", msg, t);
		}
	}

	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getSimpleName());
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		return new WMSLogger(appInstance == null ? "" : appInstance.getContextStr());
	}

	public static void putGlobalLogValue(String name, String value)
	{
		synchronized (globalLogValues)
		{
			globalLogValues.put(name, value);
		}
	}
}
