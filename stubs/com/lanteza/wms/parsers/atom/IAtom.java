// Stand-in for the media server host: one ISO-BMFF box in a box tree (a leaf with data, or a container with child boxes).
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	// the 4-character box type; null for the root that holds a file's top-level boxes
	public String getType();

	// child boxes, null for a leaf
	public List<IAtom> getAtoms();

	// first box of the type among all boxes below this one (depth first)
	public IAtom getAtom(String type);

	// same, for a 'uuid'-like box whose data starts with the given 16-byte id
	public IAtom getAtom(String type, byte[] uuid);

	public void removeAtom(String type, byte[] uuid);

	public void addAtom(IAtom atom);

	// the box payload after the size/type header (for a container: its children's bytes)
	public byte[] getData();

	// makes the box a leaf with this payload (null: empty)
	public void setData(byte[] data);
}
