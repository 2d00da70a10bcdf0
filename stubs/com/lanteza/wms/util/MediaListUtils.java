// Stand-in for the media server host: reads a SMIL playlist file from the application's content folder.
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListUtils
{
	// <smil><body><switch><video|audio src system-bitrate audio-bitrate video-bitrate/>...</switch></body></smil>:
	// each <switch> is a segment, each <video> (type 9) or <audio> (type 8) in it a rendition; without a
	// <switch> all media elements of <body> make one segment. null when the file cannot be read.
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = new File(appInstance.getStreamStoragePath(), streamName);
		if (!file.isFile() && streamExt != null)
			file = new File(appInstance.getStreamStoragePath(), streamName + "." + streamExt);
		if (!file.isFile())
			return null;

		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		}
		catch (Exception e)
		{
			return null;
		}

		NodeList bodies = doc.getDocumentElement().getElementsByTagName("body");
		if (bodies.getLength() == 0)
			return null;
		Element body = (Element)bodies.item(0);

		MediaList mediaList = new MediaList();
		NodeList switches = body.getElementsByTagName("switch");
		if (switches.getLength() > 0)
		{
			for (int i = 0; i < switches.getLength(); i++)
				mediaList.addSegment(parseSegment((Element)switches.item(i)));
		}
		else
			mediaList.addSegment(parseSegment(body));
		return mediaList;
	}

	private static MediaListSegment parseSegment(Element parent)
	{
		MediaListSegment segment = new MediaListSegment();
		NodeList nodes = parent.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			String tag = node.getNodeName();
			int type;
			if (tag.equals("video"))
				type = 9;
			else if (tag.equals("audio"))
				type = 8;
			else
				continue;

			Element element = (Element)node;
			MediaListRendition rendition = new MediaListRendition();
			rendition.setType(type);
			rendition.setName(element.getAttribute("src"));
			rendition.setBitrateAudio(intAttribute(element, "audio-bitrate"));
			rendition.setBitrateVideo(intAttribute(element, "video-bitrate"));
			if (element.hasAttribute("system-bitrate"))
				rendition.setBitrateTotal(intAttribute(element, "system-bitrate"));
			else
				rendition.setBitrateTotal(rendition.getBitrateAudio() + rendition.getBitrateVideo());
			segment.addRendition(rendition);
		}
		return segment;
	}

	private static int intAttribute(Element element, String name)
	{
		try
		{
			return Integer.parseInt(element.getAttribute(name).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
