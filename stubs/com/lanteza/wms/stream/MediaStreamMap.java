// Stand-in for the media server host: an application instance's streams and their live stream packetizers.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	protected IApplicationInstance appInstance;
	protected Object liveStreamPacketizerLock = new Object();
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizerLock;
	}

	// the stream's packetizer of the class registered in the vhost under packetizerName; created and initialised when asked to
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		synchronized (liveStreamPacketizerLock)
		{
			String key = packetizerName + "/" + streamName;
			ILiveStreamPacketizer liveStreamPacketizer = liveStreamPacketizers.get(key);
			if (liveStreamPacketizer == null && create)
			{
				LiveStreamPacketizerItem packetizerItem = getVHost().getLiveStreamPacketizers().get(packetizerName);
				if (packetizerItem == null)
					return null;
				try
				{
					liveStreamPacketizer = (ILiveStreamPacketizer)Class.forName(packetizerItem.getClassName()).newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).error("getLiveStreamPacketizer: " + packetizerItem.getClassName(), e);
					return null;
				}
				liveStreamPacketizer.init(streamName, streamName, appInstance, packetizerItem);
				liveStreamPacketizers.put(key, liveStreamPacketizer);
			}
			return liveStreamPacketizer;
		}
	}

	public void removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		synchronized (liveStreamPacketizerLock)
		{
			liveStreamPacketizers.remove(packetizerName + "/" + streamName);
		}
	}
}
