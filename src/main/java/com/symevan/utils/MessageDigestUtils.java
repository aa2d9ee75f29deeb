package com.symevan.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class MessageDigestUtils {

	/**
	 * Triple-DES (ECB, no padding) decryption of hex data, returned as lowercase hex. The 16-byte
	 * key is the MD5 digest of the key text, used as K1 K2 K1. Gives null when the data cannot be
	 * decrypted.
	 */
	public static String decodeTripleDES(String hexData, String keyText) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(keyText.getBytes("UTF-8"));
			byte[] key = new byte[24];
			System.arraycopy(digest, 0, key, 0, 16);
			System.arraycopy(digest, 0, key, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return StringUtils.convertBytesToHex(cipher.doFinal(StringUtils.convertHexToBytes(hexData)));
		} catch (Exception e) {
			return null;
		}
	}
}
