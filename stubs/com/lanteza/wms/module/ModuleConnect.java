// Stand-in for the media server host: the licence value lookup; the stand-in has no values.
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static String getN(int id)
	{
		return null;
	}
}
