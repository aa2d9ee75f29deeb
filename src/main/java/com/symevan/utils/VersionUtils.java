package com.symevan.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Where reader updates come from. The update server's address is the system property
 * "symevan.update.url", or the default below.
 */
public final class VersionUtils {

	public static final String UPDATE_URL_PROPERTY = "symevan.update.url";

	public static String getApkFileName() {
		return "update.apk";
	}

	public static String getUpdateAddress() {
		return System.getProperty(UPDATE_URL_PROPERTY, "https://updates.example/");
	}

	public static String getDownloadUrl(String address) {
		return address + getApkFileName();
	}

	/** Starts the package installer on the downloaded archive. */
	public static void installApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
