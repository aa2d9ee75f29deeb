package com.symevan;

/** The audio settings of a reader on the audio jack. */
public interface AudioConfig {
	int[] getChannelMasks();

	int[] getSampleRates();

	short[][] getSampleValues();

	int[] getDefaultRate();
}
