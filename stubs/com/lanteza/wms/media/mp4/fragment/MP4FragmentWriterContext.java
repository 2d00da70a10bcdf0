// Stand-in for the media server host: write state of one fragment (open boxes, where the trun data offset goes).
package com.lanteza.wms.media.mp4.fragment;

import java.util.LinkedList;

public class MP4FragmentWriterContext
{
	protected LinkedList<Integer> openBoxes = new LinkedList<Integer>();
	protected int moofOffset = -1;
	protected int trunDataOffsetPos = -1;
}
