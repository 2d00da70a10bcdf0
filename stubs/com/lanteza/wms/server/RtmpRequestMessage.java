// Stand-in for the media server host: one HTTP request (or timer tick, type 3) as the server hands it to an adapter.
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	public static final int TYPE_HTTP = 1;
	public static final int TYPE_TIMER = 3;

	protected int type = TYPE_HTTP;
	protected IVHost vhost = null;
	protected String path = null;
	protected Map<String, String> headers = new HashMap<String, String>();
	protected ByteBuffer body = ByteBuffer.allocate(0);
	protected int headerLength = 0;
	protected int contentLength = 0;
	protected boolean chunkedMsg = false;
	protected long createTime = System.currentTimeMillis();

	// a timer tick or an empty message
	public RtmpRequestMessage(IVHost vhost, int type)
	{
		this.vhost = vhost;
		this.type = type;
	}

	// an HTTP message: headerBytes (request line and header lines up to the blank line, may be null) followed by content
	public RtmpRequestMessage(IVHost vhost, byte[] headerBytes, byte[] content)
	{
		this.vhost = vhost;
		if (headerBytes == null)
			headerBytes = new byte[0];
		if (content == null)
			content = new byte[0];
		headerLength = headerBytes.length;
		contentLength = content.length;
		body = ByteBuffer.allocate(headerLength + contentLength);
		body.put(headerBytes);
		body.put(content);
		body.flip();
		if (headerLength > 0)
			parseHeader(new String(headerBytes));
	}

	private void parseHeader(String header)
	{
		String[] lines = header.split("\r\n");
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length > 1)
			path = requestLine[1];
		for (int i = 1; i < lines.length; i++)
		{
			int p = lines[i].indexOf(':');
			if (p > 0)
				headers.put(lines[i].substring(0, p).trim().toLowerCase(), lines[i].substring(p + 1).trim());
		}
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public byte[] getBytes(int offset, int len)
	{
		byte[] ret = new byte[len];
		ByteBuffer buf = body.duplicate();
		buf.position(offset);
		buf.get(ret);
		return ret;
	}

	public int getType()
	{
		return type;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getPath()
	{
		return path;
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	// no socket: no remote address
	public String getRemoteAddr()
	{
		return null;
	}
}
