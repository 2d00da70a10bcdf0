// Stand-in for the media server host: writes a box tree back to ISO-BMFF bytes.
package com.lanteza.wms.parsers.atom;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class AtomTreeToBytes
{
	// the box with its header; a root (type null) gives its boxes one after another
	public byte[] toBytes(IAtom atom)
	{
		return toBytes(atom, atom.getType() != null);
	}

	byte[] toBytes(IAtom atom, boolean withHeader)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (withHeader)
			write(out, atom);
		else if (atom.getAtoms() != null)
		{
			for (IAtom child : atom.getAtoms())
				write(out, child);
		}
		else
			out.write(atom.getData(), 0, atom.getData().length);
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream out, IAtom atom)
	{
		byte[] payload = toBytes(atom, false);
		writeUInt32(out, 8L + payload.length);
		out.write(atom.getType().getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(payload, 0, payload.length);
	}

	private static void writeUInt32(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24));
		out.write((int)(value >> 16));
		out.write((int)(value >> 8));
		out.write((int)value);
	}
}
