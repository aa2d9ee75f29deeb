package com.symevan;

import com.symevan.utils.StringUtils;

public final class ByteFormatter {
	/** The bytes as hex text, or null for null. */
	public static String format(byte[] bytes) {
		return bytes == null ? null : StringUtils.convertBytesToHex(bytes);
	}
}
