// Stand-in for the media server host: a track's sample table read through org.mp4parser: per sample its size, file
// offset, decode time, composition offset, sample description and sync flag; the sample descriptions' codec data.
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;

import org.mp4parser.Box;
import org.mp4parser.boxes.dolby.AC3SpecificBox;
import org.mp4parser.boxes.dolby.EC3SpecificBox;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;

public class QTAtomstbl
{
	protected List<Box> sampleEntries = null;
	protected long[] sizes = null;
	protected long[] offsets = null;
	protected long[] times = null;
	protected int[] compositionOffsets = null;
	protected int[] sampleDescs = null;
	protected long[] syncSamples = null;
	protected int displayWidth = 0;
	protected int displayHeight = 0;

	public QTAtomstbl(TrackBox trackBox)
	{
		SampleTableBox stbl = trackBox.getMediaBox().getMediaInformationBox().getSampleTableBox();
		TrackHeaderBox tkhd = trackBox.getTrackHeaderBox();
		displayWidth = (int)tkhd.getWidth();
		displayHeight = (int)tkhd.getHeight();
		sampleEntries = stbl.getSampleDescriptionBox().getBoxes();

		SampleSizeBox stsz = stbl.getSampleSizeBox();
		int count = (int)stsz.getSampleCount();
		sizes = new long[count];
		offsets = new long[count];
		times = new long[count];
		sampleDescs = new int[count];
		for (int i = 0; i < count; i++)
			sizes[i] = stsz.getSampleSizeAtIndex(i);

		// samples lie back to back in their chunk; stsc gives the samples per chunk and their sample description
		long[] chunkOffsets = stbl.getChunkOffsetBox().getChunkOffsets();
		List<SampleToChunkBox.Entry> chunkEntries = stbl.getSampleToChunkBox().getEntries();
		int entry = 0;
		int sample = 0;
		for (int chunk = 0; chunk < chunkOffsets.length && sample < count; chunk++)
		{
			while (entry + 1 < chunkEntries.size() && chunkEntries.get(entry + 1).getFirstChunk() <= chunk + 1)
				entry++;
			SampleToChunkBox.Entry chunkEntry = chunkEntries.get(entry);
			long offset = chunkOffsets[chunk];
			for (long i = 0; i < chunkEntry.getSamplesPerChunk() && sample < count; i++, sample++)
			{
				offsets[sample] = offset;
				sampleDescs[sample] = (int)chunkEntry.getSampleDescriptionIndex() - 1;
				offset += sizes[sample];
			}
		}

		long[] durations = TimeToSampleBox.blowupTimeToSamples(stbl.getTimeToSampleBox().getEntries());
		long time = 0;
		for (int i = 0; i < count; i++)
		{
			times[i] = time;
			time += i < durations.length ? durations[i] : 0;
		}

		CompositionTimeToSample ctts = stbl.getCompositionTimeToSample();
		if (ctts != null)
			compositionOffsets = CompositionTimeToSample.blowupCompositionTimes(ctts.getEntries());

		SyncSampleBox stss = stbl.getSyncSampleBox();
		if (stss != null)
			syncSamples = stss.getSampleNumber();
	}

	public int getSampleCount()
	{
		return sizes.length;
	}

	public long getSampleSize(long sample)
	{
		return sizes[(int)sample];
	}

	public long getSampleOffset(long sample)
	{
		return offsets[(int)sample];
	}

	public long getSampleTime(long sample)
	{
		return times[(int)sample];
	}

	public int getCompositionOffset(long sample)
	{
		return compositionOffsets != null && sample < compositionOffsets.length ? compositionOffsets[(int)sample] : 0;
	}

	public int getSampleDesc(long sample)
	{
		return sampleDescs[(int)sample];
	}

	public boolean isSyncSample(long sample)
	{
		if (syncSamples == null)
			return true;
		return Arrays.binarySearch(syncSamples, sample + 1) >= 0;
	}

	// without an stss box every sample is a sync sample
	public int getSyncSampleCount()
	{
		return syncSamples == null ? sizes.length : syncSamples.length;
	}

	public long getSyncSample(int index)
	{
		if (syncSamples == null)
			return index;
		return index < syncSamples.length ? syncSamples[index] - 1 : -1;
	}

	public long getTotalSize()
	{
		long total = 0;
		for (long size : sizes)
			total += size;
		return total;
	}

	public Box getSampleEntry(long sampleDesc)
	{
		return sampleDesc >= 0 && sampleDesc < sampleEntries.size() ? sampleEntries.get((int)sampleDesc) : null;
	}

	// avcC body (AVCDecoderConfigurationRecord) of a sample description
	public byte[] getVideoCodecConfig(long sampleDesc)
	{
		return boxContent(getSampleEntry(sampleDesc), AvcConfigurationBox.class);
	}

	// AudioSpecificConfig from the esds of a sample description
	public byte[] getAudioCodecConfig(long sampleDesc)
	{
		DecoderConfigDescriptor decoderConfig = getDecoderConfig(sampleDesc);
		AudioSpecificConfig config = decoderConfig == null ? null : decoderConfig.getAudioSpecificInfo();
		return config == null ? null : config.getConfigBytes();
	}

	public DecoderConfigDescriptor getDecoderConfig(long sampleDesc)
	{
		Box sampleEntry = getSampleEntry(sampleDesc);
		if (!(sampleEntry instanceof AbstractSampleEntry))
			return null;
		List<ESDescriptorBox> esdsBoxes = ((AbstractSampleEntry)sampleEntry).getBoxes(ESDescriptorBox.class);
		if (esdsBoxes.isEmpty() || esdsBoxes.get(0).getEsDescriptor() == null)
			return null;
		return esdsBoxes.get(0).getEsDescriptor().getDecoderConfigDescriptor();
	}

	public byte[] getDAC3Data()
	{
		return boxContent(getSampleEntry(0), AC3SpecificBox.class);
	}

	public byte[] getDEC3Data()
	{
		return boxContent(getSampleEntry(0), EC3SpecificBox.class);
	}

	public int getFrameWidth()
	{
		Box sampleEntry = getSampleEntry(0);
		return sampleEntry instanceof VisualSampleEntry ? ((VisualSampleEntry)sampleEntry).getWidth() : 0;
	}

	public int getFrameHeight()
	{
		Box sampleEntry = getSampleEntry(0);
		return sampleEntry instanceof VisualSampleEntry ? ((VisualSampleEntry)sampleEntry).getHeight() : 0;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	// the body (without the 8-byte box header) of the first child box of the given class
	private static byte[] boxContent(Box sampleEntry, Class<? extends Box> boxClass)
	{
		if (!(sampleEntry instanceof AbstractSampleEntry))
			return null;
		List<? extends Box> boxes = ((AbstractSampleEntry)sampleEntry).getBoxes(boxClass);
		if (boxes.isEmpty())
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boxes.get(0).getBox(Channels.newChannel(out));
			byte[] box = out.toByteArray();
			byte[] content = new byte[box.length - 8];
			System.arraycopy(box, 8, content, 0, content.length);
			return content;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
