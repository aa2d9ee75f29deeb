package com.veltaZo.AndroidSDK;

import android.content.Context;

/**
 * Base of the reader devices: holds the context, the connection flag and the last message read,
 * and takes the host Activity's lifecycle calls, which subclasses extend.
 */
public class ePNAudioDevice extends ePNBase {

    protected Context mContext;
    protected boolean bConnected = false;
    protected ePNSerialMessage message;
    protected String tag = "ePNAndroidSDK";

    public ePNAudioDevice(Context context) {
        mContext = context;
    }

    public void onCreate() {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean isConnected() {
        return bConnected;
    }
}
