package com.symevan.utils;

public final class StringUtils {

	/** Lowercase hex, two digits a byte, no spaces. */
	public static String convertBytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** Hex text, spaces allowed, to bytes. */
	public static byte[] convertHexToBytes(String hex) {
		String s = hex.replace(" ", "");
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/** Hex text to the characters of its bytes. */
	public static String covertHexToASCII(String hex) {
		byte[] bytes = convertHexToBytes(hex);
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			sb.append((char) (b & 0xff));
		}
		return sb.toString();
	}
}
