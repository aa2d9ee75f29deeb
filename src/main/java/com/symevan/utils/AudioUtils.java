/*
 * Names the platform's front-left and front-right output channel masks.
 */
package com.symevan.utils;

import android.media.AudioFormat;

public final class AudioUtils {
	public static final int CHANNEL_LEFT = AudioFormat.CHANNEL_OUT_FRONT_LEFT;
	public static final int CHANNEL_RIGHT = AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
}
