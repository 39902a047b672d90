/*
 * Holds one parsed command as a fixed pair of start byte and parameter array. The array is kept by
 * reference, so later changes to the passed array show through getEscPosData.
 */
package com.common.sdk.printer.escpos;

/** One ESC/POS command: the byte that starts it and the bytes after it (null for a one-byte call). */
public class EscPosCom {

	private final byte escPosType;
	private final byte[] escPosData;

	public EscPosCom(byte type, byte[] data) {
		escPosType = type;
		escPosData = data;
	}

	public byte getEscPosType() {
		return escPosType;
	}

	public byte[] getEscPosData() {
		return escPosData;
	}
}
