/*
 * Matches AudioConfigB in channel order, sample rates and the default rate of 8000, and differs
 * only in the order of its sample pairs.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

public final class AudioConfigC implements AudioConfig{

    @Override
	public final int[] getChannelMasks() {
        return new int[] {AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
    }

    @Override
	public final int[] getSampleRates() {
        return new int[] {8000, 22050, 16000};
    }

    @Override
	public final short[][] getSampleValues() {
        // (short) 32768 wraps to -32768, so the pairs again combine full negative, full positive
        // and zero amplitude.
        return new short[][] {
                new short[] { (short) 32768, (short) 32767 },
                new short[] { (short) 32767, (short) 32768 },
                new short[] { (short)0, (short) 32767 },
                new short[] { (short)0, (short) 32768 },
                new short[] { (short) 32767, (short)0 },
                new short[] { (short) 32768, (short)0 }
        };
    }

    @Override
	public final int[] getDefaultRate(){
        return new int[] {8000};
    }
}
