/* Stand-in for the vendor printer SDK (no registry serves it). */
package com.telpo.tps550.api.util;

public class StringUtil {

	/** The bytes as hex text, "1B 40" for ESC @. */
	public static String toHexString(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format(hex.length() == 0 ? "%02X" : " %02X", b));
		return hex.toString();
	}
}
