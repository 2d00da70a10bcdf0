// Stand-in for the media server host: its start. Builds a vhost with a file and a live application, registers the module's classes, starts the HTTP adapter and serves the request paths given on the command line.
package com.lanteza.wms.server;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class StandInHost
{
	public static final String FILE_APP = "vod";
	public static final String LIVE_APP = "live";
	public static final String APP_INSTANCE = "default";
	public static final String PACKETIZER = "smoothPacketizer";

	protected VHost vhost;
	protected ApplicationInstance fileAppInstance;
	protected ApplicationInstance liveAppInstance;
	protected HTTPStreamerAdapterBase adapter;

	public StandInHost(String contentPath) throws Exception
	{
		vhost = new VHost("vhost", new File(".").getAbsolutePath());

		// the module looks its HTTP streamer context up by a hidden name, which evaluates to ""; the adapter goes by the same name
		vhost.getHTTPStreamers().put("", new HTTPStreamerItem("", HTTPStreamerAdapterSmoothStreamer.class.getName(), HTTPStreamerApplicationContextSmoothStreamer.class.getName()));
		vhost.getLiveStreamPacketizers().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSmoothStreaming.class.getName()));
		// an index entry asks for the reader named by its stream extension plus a hidden suffix (""); SMIL entries without an "ext:" prefix have the extension ""
		vhost.getMediaReaders().put("mp4", MediaReaderH264SmoothStreamer.class.getName());
		vhost.getMediaReaders().put("", MediaReaderH264SmoothStreamer.class.getName());
		vhost.getMediaReaderContentTypes().put("mp4", 1);
		vhost.getMediaReaderContentTypes().put("smil", 2);

		fileAppInstance = addAppInstance(FILE_APP, "default", contentPath);
		liveAppInstance = addAppInstance(LIVE_APP, "live", contentPath);

		HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamers().get("");
		adapter = (HTTPStreamerAdapterBase)Class.forName(httpStreamerItem.getAdapterClassName()).newInstance();
		adapter.setAdapterName(httpStreamerItem.getName());
		adapter.setVHost(vhost);
		adapter.setProperties(new WMSProperties());
		adapter.setLiveStreamPacketizer(PACKETIZER);
		adapter.init();
	}

	private ApplicationInstance addAppInstance(String appName, String streamType, String contentPath)
	{
		Application application = new Application(vhost, appName);
		ApplicationInstance appInstance = new ApplicationInstance(application, APP_INSTANCE);
		appInstance.setStreamType(streamType);
		appInstance.setStreamStoragePath(contentPath);
		application.addAppInstance(appInstance);
		vhost.addApplication(application);
		return appInstance;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public ApplicationInstance getFileAppInstance()
	{
		return fileAppInstance;
	}

	public ApplicationInstance getLiveAppInstance()
	{
		return liveAppInstance;
	}

	public HTTPStreamerAdapterBase getAdapter()
	{
		return adapter;
	}

	// a GET of path as the server reads it off a connection
	public RtmpRequestMessage createGetRequest(String path)
	{
		return new RtmpRequestMessage(vhost, ("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(), null);
	}

	public RtmpResponseMessage service(IoSession session, RtmpRequestMessage req)
	{
		RtmpResponseMessage res = new RtmpResponseMessage();
		adapter.service(session, req, res);
		return res;
	}

	// args: [--publish <mp4 file> <stream name>] content folder, then request paths
	public static void main(String[] args) throws Exception
	{
		int first = (args.length > 0 && args[0].equals("--publish")) ? 3 : 0;
		if (args.length < first + 1)
		{
			System.err.println("usage: StandInHost [--publish <mp4 file> <stream name>] <content folder> [request path ...]");
			System.exit(1);
		}

		StandInHost host = new StandInHost(args[first]);
		if (first > 0)
		{
			LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)StandInLivePublisher.publish(host.getLiveAppInstance(), PACKETIZER, args[1], args[2]);
			System.out.println("published " + args[1] + " as " + LIVE_APP + "/" + args[2] + ": " + (packetizer == null ? "no packetizer" : "video " + packetizer.getVideoBitrate() + " bps, audio " + packetizer.getAudioBitrate() + " bps, " + packetizer.getPlaylistDuration() + " ms buffered"));
		}
		StandInIoSession session = new StandInIoSession(new RtmpSessionInfo());
		for (int i = first + 1; i < args.length; i++)
		{
			RtmpResponseMessage res = host.service(session, host.createGetRequest(args[i]));
			System.out.println("GET " + args[i] + " -> " + (res.getResponseCode() < 0 ? "no status" : res.getResponseCode() + ""));
			for (Map.Entry<String, String> header : res.getHeaders().entrySet())
				System.out.println("  " + header.getKey() + ": " + header.getValue());
			System.out.println("  body: " + res.getBodyLength() + " bytes");
		}
	}
}
