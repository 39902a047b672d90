/*
 * Stand-in for the vendor SDK's thermal printer device (no registry serves it).
 * Each call writes one line naming itself and its arguments to standard output, and does nothing more.
 */
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.telpo.tps550.api.TelpoException;

public class UsbThermalPrinter {

	/**
	 * The context is ignored and nothing is opened here, unlike the SDK device, which drives a
	 * real printer, so no call in this stub can fail for lack of a device or paper.
	 */
	public UsbThermalPrinter(Context context) {
	}

	private static void call(String name, Object... args) {
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
			line.append(i == 0 ? "" : ", ").append(args[i]);
		System.out.println(line.append(')'));
	}

	public void start(int type) throws TelpoException {
		call("start", type);
	}

	public void stop() throws TelpoException {
		call("stop");
	}

	public void reset() throws TelpoException {
		call("reset");
	}

	public void setMonoSpace(boolean monoSpace) throws TelpoException {
		call("setMonoSpace", monoSpace);
	}

	public void setGray(int level) throws TelpoException {
		call("setGray", level);
	}

	public void setAlgin(int mode) throws TelpoException {
		call("setAlgin", mode);
	}

	public void setLeftIndent(int indent) throws TelpoException {
		call("setLeftIndent", indent);
	}

	public void setRightIndent(int indent) throws TelpoException {
		call("setRightIndent", indent);
	}

	public void setTextSize(int size) throws TelpoException {
		call("setTextSize", size);
	}

	public void setBold(boolean bold) throws TelpoException {
		call("setBold", bold);
	}

	public void setUnderline(boolean underline) throws TelpoException {
		call("setUnderline", underline);
	}

	public void setHighlight(boolean highlight) throws TelpoException {
		call("setHighlight", highlight);
	}

	public void enlargeFontSize(int widthMultiple, int heightMultiple) throws TelpoException {
		call("enlargeFontSize", widthMultiple, heightMultiple);
	}

	public void setCharSpace(int space) throws TelpoException {
		call("setCharSpace", space);
	}

	public void setLineSpace(int space) throws TelpoException {
		call("setLineSpace", space);
	}

	public void addString(String content) throws TelpoException {
		call("addString", content);
	}

	public void printString() throws TelpoException {
		call("printString");
	}

	public void walkPaper(int line) throws TelpoException {
		call("walkPaper", line);
	}

	public void printLogo(Bitmap bitmap, boolean flag) throws TelpoException {
		call("printLogo", bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight(), flag);
	}

	/**
	 * Only the size and flag are logged and the image bytes are never read, unlike the SDK
	 * printer, which prints them, so wrong image contents go unnoticed here.
	 */
	public void printLogoRaw(byte[] image, int width, int height, boolean flag) throws TelpoException {
		call("printLogoRaw", width + "x" + height, flag);
	}
}
