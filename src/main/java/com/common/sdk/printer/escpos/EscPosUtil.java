/*
 * Lookup tables for parsing commands: the set of start bytes, and two arrays that map a command's
 * parameter byte to a Java charset name, where an empty name means there is no matching charset.
 */
package com.common.sdk.printer.escpos;

/**
 * escPosCharSetStrings covers n from 0 to 51 and escPosCountriesCharSetStrings covers n from 0 to
 * 15. For example, ESC t 17 finds "IBM866", while any larger n falls outside the array, so callers
 * must check the length before indexing.
 */
public class EscPosUtil {

	/** The bytes that start an ESC/POS command: LF, FF, CR, CAN, ESC, FS, GS. */
	public static final byte[] ComType = { 0x0a, 0x0c, 0x0d, 0x18, 0x1b, 0x1c, 0x1d };

	/** Java charset names indexed by ESC t n, the character code tables; "" where Java has no such charset. */
	public static final String[] escPosCharSetStrings = {
			"IBM437", "", "IBM850", "IBM860", "IBM863", "IBM865", "", "", "", "", // 0-9
			"", "", "", "IBM857", "x-IBM737", "ISO-8859-7", "windows-1252", "IBM866", "IBM852", "IBM00858", // 10-19
			"", "", "", "", "", "", "", "", "", "", // 20-29 Thai
			"", "", "", "IBM775", "IBM855", "IBM861", "IBM862", "IBM864", "IBM869", "ISO-8859-2", // 30-39
			"ISO-8859-15", "x-IBM1098", "", "", "", "windows-1250", "windows-1251", "windows-1253", "windows-1254", "windows-1255", // 40-49
			"windows-1256", "windows-1257" };

	/** Indexed by ESC R n, the international character sets: their Java charsets, "" where unsupported. */
	public static final String[] escPosCountriesCharSetStrings = {
			"US-ASCII", "", "", "", "", "", "", "", "JIS_X0201", "", // 0 USA ... 8 Japan
			"", "", "", "EUC-KR", "", "GB2312" }; // 13 Korea, 15 China
}
