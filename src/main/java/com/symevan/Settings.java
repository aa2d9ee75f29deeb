package com.symevan;

import com.symevan.emv.EMVHandler;

/** Sends commands through a reader's handler. */
public class Settings {
	private final EMVHandler handler;

	public Settings(EMVHandler handler) {
		this.handler = handler;
	}

	/** Sends an APDU (hex, spaces allowed); gives the reply, or "" when none came. */
	public String getDataWithAPDU(String apdu) {
		String res = handler.getDataWithCipherCode(apdu);
		return res == null ? "" : res;
	}
}
