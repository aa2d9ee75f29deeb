package com.symevan;

import android.content.Context;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.symevan.ble.BleHandler;
import com.symevan.utils.VersionUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/** Tells the update server which readers are in use. */
public class AppContext {
	/** BleHandler makes one for itself; the report needs nothing from either argument. */
	public AppContext(Context context, BleHandler handler) {
	}

	/** Reports the reader type to the update server on a thread of its own; a failure is logged. */
	public void commitServer(final int readerType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(VersionUtils.getUpdateAddress() + "?reader=" + readerType);
					HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
					conn.setConnectTimeout(5000);
					Log.d("AppContext", "commitServer(" + readerType + "): " + conn.getResponseCode());
					conn.disconnect();
				} catch (Exception e) {
					Log.e("AppContext", "commitServer failed", e);
				}
			}
		}).start();
	}
}
