// Stand-in for the media server host: parses ISO-BMFF bytes into a tree of boxes by size and type.
package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses ISO-BMFF bytes level by level, using each box's 32-bit size and 4-character type, or a
 * 64-bit size when the size field is 1, or the rest of the range when it is 0. Parsing of a level
 * stops at the first size that is smaller than its header or runs past the range. Known container
 * types are always split into children, listed leaf types never are, and any other type is split
 * only when looksLikeBoxes accepts its payload. Each Atom keeps either data or children, and
 * getData on a container rebuilds its children's bytes.
 */
public class AtomBytesToTree
{
	private static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "dinf", "edts", "udta", "mvex", "moof", "traf", "mfra", "sinf", "schi"));
	private static final Set<String> LEAVES = new HashSet<String>(Arrays.asList("mdat", "uuid", "free", "skip"));

	// a root (type null) holding the top-level boxes
	public IAtom bytesToAtoms(byte[] data)
	{
		Atom root = new Atom(null);
		root.atoms = parseBoxes(data, 0, data.length);
		return root;
	}

	// the first box in the bytes
	public IAtom bytesToAtom(byte[] data)
	{
		List<IAtom> atoms = parseBoxes(data, 0, data.length);
		return atoms.isEmpty() ? null : atoms.get(0);
	}

	private static List<IAtom> parseBoxes(byte[] data, int pos, int end)
	{
		List<IAtom> atoms = new ArrayList<IAtom>();
		while (end - pos >= 8)
		{
			long size = readUInt32(data, pos);
			String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
			int headerLen = 8;
			if (size == 1 && end - pos >= 16)
			{
				size = (readUInt32(data, pos + 8) << 32) | readUInt32(data, pos + 12);
				headerLen = 16;
			}
			else if (size == 0)
				size = end - pos;
			if (size < headerLen || size > end - pos)
				break;

			int payloadPos = pos + headerLen;
			int payloadEnd = pos + (int)size;
			Atom atom = new Atom(type);
			if (CONTAINERS.contains(type) || (!LEAVES.contains(type) && looksLikeBoxes(data, payloadPos, payloadEnd)))
				atom.atoms = parseBoxes(data, payloadPos, payloadEnd);
			else
				atom.data = Arrays.copyOfRange(data, payloadPos, payloadEnd);
			atoms.add(atom);
			pos = payloadEnd;
		}
		return atoms;
	}

	// a box of a type we do not know holds children when its payload splits exactly into boxes with readable types
	private static boolean looksLikeBoxes(byte[] data, int pos, int end)
	{
		if (pos >= end)
			return false;
		while (pos < end)
		{
			if (end - pos < 8)
				return false;
			long size = readUInt32(data, pos);
			if (size < 8 || size > end - pos)
				return false;
			for (int i = 4; i < 8; i++)
			{
				int c = data[pos + i] & 0xff;
				if (!(c == ' ' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')))
					return false;
			}
			pos += (int)size;
		}
		return true;
	}

	private static long readUInt32(byte[] data, int pos)
	{
		return ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xffL) << 16) | ((data[pos + 2] & 0xffL) << 8) | (data[pos + 3] & 0xffL);
	}

	public static class Atom implements IAtom
	{
		protected String type = null;
		protected byte[] data = null;
		protected List<IAtom> atoms = null;

		public Atom(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}

		public List<IAtom> getAtoms()
		{
			return atoms;
		}

		public IAtom getAtom(String type)
		{
			return getAtom(type, null);
		}

		public IAtom getAtom(String type, byte[] uuid)
		{
			if (atoms == null)
				return null;
			for (IAtom atom : atoms)
			{
				if (matches(atom, type, uuid))
					return atom;
				IAtom found = atom.getAtom(type, uuid);
				if (found != null)
					return found;
			}
			return null;
		}

		public void removeAtom(String type, byte[] uuid)
		{
			if (atoms == null)
				return;
			for (int i = 0; i < atoms.size(); i++)
			{
				IAtom atom = atoms.get(i);
				if (matches(atom, type, uuid))
				{
					atoms.remove(i);
					return;
				}
				if (atom.getAtom(type, uuid) != null)
				{
					atom.removeAtom(type, uuid);
					return;
				}
			}
		}

		private static boolean matches(IAtom atom, String type, byte[] uuid)
		{
			if (!type.equals(atom.getType()))
				return false;
			if (uuid == null)
				return true;
			if (atom.getAtoms() != null)
				return false;
			byte[] data = atom.getData();
			return data.length >= uuid.length && Arrays.equals(Arrays.copyOf(data, uuid.length), uuid);
		}

		public void addAtom(IAtom atom)
		{
			if (atoms == null)
			{
				atoms = new ArrayList<IAtom>();
				data = null;
			}
			atoms.add(atom);
		}

		public byte[] getData()
		{
			if (atoms == null)
				return data;
			return new AtomTreeToBytes().toBytes(this, false);
		}

		public void setData(byte[] data)
		{
			this.data = data == null ? new byte[0] : data;
			this.atoms = null;
		}
	}
}
