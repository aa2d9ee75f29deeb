/*
 * Supplies one fixed audio setup: right channel before left, sample rates 8000, 22050 and 16000,
 * six sample-value pairs and a default rate of 10000.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

/**
 * 설명: 음성설정
*/
public final class AudioConfigA implements AudioConfig{

	@Override
    public final int[] getChannelMasks() {
        return new int[] {AudioUtils.CHANNEL_RIGHT, AudioUtils.CHANNEL_LEFT};
    }

	@Override
    public final int[] getSampleRates() {
        return new int[] {8000, 22050, 16000};
    }

	@Override
    public final short[][] getSampleValues() {
        // The cast (short) 32768 wraps to -32768, so each pair mixes full negative, full positive
        // or zero amplitude.
        return new short[][] {
            new short[] { (short) 32768, (short) 32767 },
            new short[] { (short) 32767, (short) 32768 },
            new short[] { (short) 32767, (short)0 },
            new short[] { (short) 32768, (short)0 },
            new short[] { (short)0, (short) 32768 },
            new short[] { (short)0, (short) 32767 }
        };
    }

	@Override
    public final int[] getDefaultRate() {
        return new int[] {10000};
    }
}
