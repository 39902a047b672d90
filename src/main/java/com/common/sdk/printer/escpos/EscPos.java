/*
 * Interprets an ESC/POS-style byte stream and turns it into calls on a UsbThermalPrinter.
 * EscPosCommandExe scans the input for the command lead bytes listed in EscPosUtil.ComType and
 * collects the plain bytes between them in printerBuffer. It hands each command, together with
 * every byte after it, to EscPosHandle, which dispatches on the lead byte to the ESC, GS and FS
 * handlers or to single control bytes. Each handler returns how many bytes its command used,
 * counting the lead byte, so the scanner can jump past it. Formatting state such as font cell,
 * alignment, page area, offsets, barcode and QR settings lives in fields and is applied when
 * EscPosHandleBuferPrint flushes the buffered text. Except for ESC @, the printing paths throw
 * until ESC @ has set isInit.
 */
package com.common.sdk.printer.escpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.telpo.tps550.api.InternalErrorException;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.BlackBlockNotFoundException;
import com.telpo.tps550.api.printer.NoPaperException;
import com.telpo.tps550.api.printer.OverHeatException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;
import com.telpo.tps550.api.util.ShellUtils;
import com.telpo.tps550.api.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

public class EscPos {

	/**
	 * Serves both as the log tag and as the name of the SharedPreferences file opened in the
	 * constructor.
	 */
	private final String TAG = "ESCPOS";
	private final boolean debug = true;	

	/**
	 * HRI text under or over a barcode is printed at text size 24 for the general size and 16 for
	 * the small one.
	 */
	private final int 	HRI_SIZE_GENERAL = 0;
	private final int 	HRI_SIZE_SMALL = 1;

	/**
	 * The values match the n accepted by GS H: 0 none, 1 above, 2 below, 3 both.
	 */
	private final int HRI_NONE = 0;
	private final int HRI_TOP = 1;
	private final int HRI_UNDER = 2;
	private final int HRI_TOP_UNDER = 3;

	UsbThermalPrinter mThermalprinter = null;
	/**
	 * Text bytes waiting to be printed, kept raw and decoded with mcharset only at flush time;
	 * null means empty.
	 */
	private byte[] printerBuffer;
	private int mHriSize = HRI_SIZE_GENERAL;
	private int mHriPosion = HRI_NONE;
	/**
	 * Set by GS h and passed to CreateCode as the requested bitmap height.
	 */
	private int mBarcodeHight = 108;
	/**
	 * Set by GS w and passed to CreateCode as the requested bitmap width.
	 */
	private int mBarcodeWide = 2;
	/**
	 * 0 left, 1 centre, 2 right; set by ESC a and used to pad raster images horizontally.
	 */
	private int mAlgin = 0;

	/**
	 * Character cell in dots; page mode divides the page area by it to know how many characters
	 * fit. ESC ! switches between 12x24 and 9x17.
	 */
	private int mFontWidth = 12;
	private int mFontHeigh = 24;
	private String mcharset = "UTF-8";
	private boolean isInverse = false;

	/**
	 * Print-head width in dots; offsets, indents and image widths are clamped to it.
	 */
	public final static int MAX_DOTS_PER_LINE = 384;
	/**
	 * The lead byte is counted in every handler's returned length, so the scanner subtracts it
	 * before skipping.
	 */
	public final static int ESC_POS_HEAD_LEN = 1;

	/**
	 * Page-mode area from ESC W: left edge, feed before printing, width and height, all in dots.
	 */
	private int mX = 360;
	private int mY = 0;
	private int mDx = 24;
	private int mDy = 107;
	/**
	 * Horizontal offset from ESC $ and ESC \, kept as a multiple of 8; applied only when the
	 * buffer is flushed.
	 */
	private int mOffest = 0;

	private final int LINE_MODE = 0;
	private final int PAGE_MODE = 1;
	private int mPrinterMode = LINE_MODE;

	/**
	 * Magnification factors, limited to 1 or 2 by GS ! and ESC !.
	 */
	private int mCharWidthSize = 1;
	private int mCharHeightSize = 1;

	private int mleftIndent = 0;
	/**
	 * Vertical offset from GS \; in page mode it is added to the feed before the page and
	 * subtracted from the printable height.
	 */
	private int mPageModeUprightOfeset = 0;
	/**
	 * QR state for GS ( k: the stored content, the module size and the error level. The level is
	 * static, so it is shared by all instances and readable from the static encodeAsBitmap.
	 */
	private byte[] QcodeData = null;
	private int QcodeSize = 3;
	private static int QcodeErrorLevel = 48;
	private boolean isInit = false;

	/**
	 * The printer object is only created here; it is started by the first ESC @.
	 */
	public EscPos(Context context) {
		mContext = context;
		mThermalprinter = new UsbThermalPrinter(context);
		preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		editor = preference.edit();
	}

	private void LOG(String msg) {
		if (debug) Log.e(TAG, msg);
	}

	/**
	 * FS commands have no effect on output; this only computes their length so the scanner can
	 * skip them. One-parameter forms take 3 bytes and two-parameter forms take 4. FS ( carries its
	 * own length: with pL=3 and pH=0 it takes 5+3=8 bytes.
	 */
	private int EscPosFSHandle(byte flag, byte[] data) {

		if ((data == null) || (data.length < 1))
			return 1;

		switch (data[0]) {
		case '&':
		case '.':
			return 2;

		case '!':
		case '-':
		case 'C':
		case 'W':
			return 3;

		case '?':
		case 'S':
		case 'p':
			return 4;

		case '(':
			if (data.length < 4)
				return 1;
			return 5 + (data[2] & 0x00ff) + (data[3] & 0x00ff) * 256;

		default:
			return 1;
		}
	}

	/**
	 * Appends by allocating a new array of the combined size each time, so each call copies the
	 * whole buffer.
	 */
	private void write2PrinterBuffer(byte[] buf) {

		if (printerBuffer != null) {
			byte[] temp = printerBuffer;
			printerBuffer = new byte[temp.length + buf.length];
			System.arraycopy(temp, 0, printerBuffer, 0, temp.length);
			System.arraycopy(buf, 0, printerBuffer, temp.length, buf.length);
		} else {
			printerBuffer = new byte[buf.length];
			System.arraycopy(buf, 0, printerBuffer, 0, buf.length);
		}
	}

	/**
	 * In line mode the whole buffer is decoded, printed with mOffest as left indent, then cleared.
	 * In page mode the left and right indents confine printing to the area from x to x+mDx. The
	 * code feeds mY, plus any upright offset, then prints only as many bytes as there are
	 * character cells, and finally feeds the rest of the area height. The page-mode path leaves
	 * printerBuffer in place; CAN, ESC S or GS T clears it.
	 */
	private void EscPosHandleBuferPrint() throws TelpoException {

		String text = null;

		if (mPrinterMode == LINE_MODE) {
			if (printerBuffer != null) {
				try {
					text = new String(printerBuffer, mcharset);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new TelpoException();
				}
				if (text != null) {
					if (mOffest > 0) {
						mThermalprinter.setLeftIndent(mOffest);
						mThermalprinter.addString(text);
					} else
						mThermalprinter.addString(text);

					mThermalprinter.printString();
					printerBuffer = null;
				}
			}
		} else {
			int x = mX;
			if (mOffest > 0) {				
				x += mOffest;				
			}			
			
			// Keep the page area inside the printable line
			if (x + mDx > MAX_DOTS_PER_LINE) {
				// With the default mX of 360 and mDx of 24 the area ends exactly at 384; an offset
				// of 16 moves x to 376 and shrinks mDx to 8.
				mDx = MAX_DOTS_PER_LINE - x ;
			}			
			
			mThermalprinter.setRightIndent(MAX_DOTS_PER_LINE - x - mDx);
			mThermalprinter.setLeftIndent(x);

			if (mPageModeUprightOfeset > 0)
				mThermalprinter.walkPaper(mPageModeUprightOfeset + mY);
			else
				mThermalprinter.walkPaper(mY);

			// Rows and columns in character cells: the default height of 107 with 24-dot text
			// gives 4 rows, and 24 dots of width with 12-dot text gives 2 columns, so at most 8
			// bytes are printed.
			int printY = (mDy - mPageModeUprightOfeset) / mFontHeigh;
			int printX = mDx / mFontWidth;	

			byte[] printPageBuf = new byte[printY * printX];
			if ((printPageBuf != null) && (printerBuffer != null)) {
				if (printerBuffer.length > (printX * printY))
					System.arraycopy(printerBuffer, 0, printPageBuf, 0, printX * printY);
				else
					System.arraycopy(printerBuffer, 0, printPageBuf, 0, printerBuffer.length);
			}
			
			if (printPageBuf != null) {
				try {
					text = new String(printPageBuf, mcharset);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new TelpoException();
				}
				if (text != null) {
					mThermalprinter.addString(text);
					mThermalprinter.printString();
				}
			}

			// Feeds the dots left over from the row division, 107 % 24 = 11 in the default case,
			// so the total advance equals the page height.
			mThermalprinter.walkPaper((mDy - mPageModeUprightOfeset) % mFontHeigh);
		}
	}

	/**
	 * Like the other GS and ESC setters, data starts at the opcode byte, so data[1] is the first
	 * parameter and CMDLEN counts lead, opcode and parameters. Returning 1 consumes only the lead
	 * byte, and the following bytes are then treated as ordinary data. Only n from 0 to 3 is
	 * accepted.
	 */
	private int EscPosGSSetHri(byte[] data) {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		if (((data[1] != 0x00) && (data[1] != 0x01) && (data[1] != 0x02) && (data[1] != 0x03)))
			return 1;

		mHriPosion = data[1];

		return CMDLEN;
	}

	/**
	 * Only 0 and 1 are accepted; any other value leaves the HRI size unchanged and returns 1.
	 */
	private int EscPosGSSetHriSize(byte[] data) {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		if (((data[1] != 0x00) && (data[1] != 0x01)))
			return 1;

		mHriSize = data[1] & 0x0ff;

		return CMDLEN;
	}

	/**
	 * The height is a single unsigned byte, 0 to 255.
	 */
	private int EscPosGSSetBarcodeHight(byte[] data) {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		mBarcodeHight = data[1] & 0x0ff;

		return CMDLEN;
	}

	private int EscPosGSSetBarcodeWide(byte[] data) {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		mBarcodeWide = data[1] & 0x0ff;

		if (mBarcodeWide > MAX_DOTS_PER_LINE)
			mBarcodeWide = MAX_DOTS_PER_LINE;

		return CMDLEN;
	}

	/**
	 * Two layouts are handled. For m 0 to 5 the data follows m and ends at a NUL, with no length
	 * byte. For larger m a length byte n comes before the data. Both take len+4 bytes, since the
	 * NUL or the n byte takes the same slot. For example, m=65, n=11 and 11 digits consume 15
	 * bytes. If the NUL is missing, len runs to the end of data, so the length check fails and 1
	 * is returned.
	 */
	private int EscPosGSPrintBarcode(byte[] data) throws TelpoException {

		int start = 3;
		int len = 0;
		if ((data[1] >= 0x00) && (data[1] <= 0x05)) {
			// d1...dk NUL: the data starts after m and ends at the NUL
			start = 2;
			while ((start + len < data.length) && (data[start + len] != 0x00))
				len++;
		} else
			len = data[2];

		if (data.length < (len + 3))
			return 1;

		byte[] barbytes = new byte[len];
		System.arraycopy(data, start, barbytes, 0, len);

		String barString = new String(barbytes);

		BarcodeFormat coreType;
		switch (data[1]) {
		case 0x00:
		case 65:
			coreType = BarcodeFormat.UPC_A;
			break;

		case 0x01:
		case 66:
			coreType = BarcodeFormat.UPC_E;
			break;

		case 0x02:
		case 67:
			coreType = BarcodeFormat.EAN_13;
			break;

		case 0x03:
		case 68:
			coreType = BarcodeFormat.EAN_8;
			break;

		case 0x04:
		case 69:
			coreType = BarcodeFormat.CODE_39;
			break;

		case 0x05:
		case 70:
			coreType = BarcodeFormat.ITF;
			break;

		case 71:
			coreType = BarcodeFormat.CODABAR;
			break;

		case 72:
			coreType = BarcodeFormat.CODE_93;
			break;

		case 73:
			coreType = BarcodeFormat.CODE_128;
			// CODE128 data has code-set markers, and code128toString turns it into the text that
			// is actually encoded and shown as HRI.
			barString = code128toString(barbytes);

			break;

		default:
			return 1;
		}

		if (barString != null) {
			// Flushes text already queued on the printer so it comes out before the barcode.
			mThermalprinter.printString();

			if ((mHriPosion == HRI_TOP) || (mHriPosion == HRI_TOP_UNDER)) {
				if (mHriSize == HRI_SIZE_GENERAL)
					mThermalprinter.setTextSize(24);
				else if (mHriSize == HRI_SIZE_SMALL)
					mThermalprinter.setTextSize(16);
				mThermalprinter.addString(barString);
				mThermalprinter.printString();
				// Restores the size used for normal text after the HRI line.
				mThermalprinter.setTextSize(mFontHeigh);
			}

			printBarcode(coreType, barString, mBarcodeWide, mBarcodeHight);

			if ((mHriPosion == HRI_UNDER) || (mHriPosion == HRI_TOP_UNDER)) {
				if (mHriSize == HRI_SIZE_GENERAL)
					mThermalprinter.setTextSize(24);
				else if (mHriSize == HRI_SIZE_SMALL)
					mThermalprinter.setTextSize(16);
				mThermalprinter.addString(barString);
				mThermalprinter.printString();
				mThermalprinter.setTextSize(mFontHeigh);

			}
		}

		return len + 4;
	}

	/**
	 * GS v 0 m xL xH yL yH d...: the first pair is treated as width in dots and each row holds
	 * (width+7)/8 bytes. Rows are copied into a wider bitmap whose leading bytes are blank padding
	 * for the alignment. For example, with width 100 and centre alignment the offset is
	 * (384-100)/2 = 142, rounded down to 136, which gives 17 pad bytes plus 13 image bytes per
	 * row. The 8 header bytes plus the image are consumed.
	 */
	private int EscPosGSPrintRawLogo(byte[] data) throws TelpoException {

		int width;
		int height;
		int logLen;

		int xL = data[3] & 0xff;
		int xH = data[4] & 0xff;
		int yL = data[5] & 0xff;
		int yH = data[6] & 0xff;

		width = xL + 256 * xH;
		height = yL + 256 * yH;

		logLen = ((width + 7) / 8) * height;

		int initWidth = 0;
		switch (mAlgin) {
		case 1:
			initWidth = (MAX_DOTS_PER_LINE - width) / 2;
			break;

		case 0:
			initWidth = 0;
			break;

		case 2:
			initWidth = MAX_DOTS_PER_LINE - width;
			break;

		default:
			break;
		}

		initWidth = (initWidth / 8) * 8;

		LOG("jdoe DATA " + "logLen" + logLen + "data.length" + data.length);

		// The seven bytes v, 0, m, xL, xH, yL and yH must be followed by the full image.
		if (data.length < (logLen + 7)) {
			LOG("jdoe DATA IS SHORT");
			return 1;
		}
		byte[] logo = new byte[logLen];
		System.arraycopy(data, 7, logo, 0, logLen);

		byte[] pointDot = new byte[((initWidth / 8) + ((width + 7) / 8)) * (height)];

		for (int i = 0; i < height; i++) {
			System.arraycopy(logo, ((width + 7) / 8) * i, pointDot, ((initWidth / 8) + ((width + 7) / 8))
					* (i) + (initWidth / 8), ((width + 7) / 8));
		}
		
		mThermalprinter.printLogoRaw(pointDot, width + initWidth, height, false);		
		
		return (logLen + 8);
	}

	/**
	 * Only bit 0 of n counts: it turns inverted printing on or off.
	 */
	private int EscPosGSSetHighLight(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		if (((data[1] >> 0) & 0x1) == 0x01)
			mThermalprinter.setHighlight(true);
		else
			mThermalprinter.setHighlight(false);
		return CMDLEN;
	}

	/**
	 * n 0 or '0' prints what is buffered and then resets the offset; n 1 or '1' discards the
	 * buffer instead. Other values are consumed without effect.
	 */
	private int EscPosGSSetOffset2Start(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		switch (data[1]) {
		case 0:
		case 0x30:
			EscPosHandleBuferPrint();
			printerBuffer = null;
			mOffest = 0;
			break;

		case 1:
		case 0x31:
			printerBuffer = null;
			mOffest = 0;
			break;
		}

		return CMDLEN;
	}

	/**
	 * The margin is applied at once only in line mode, but it is kept in all modes because GS W
	 * derives the right indent from it.
	 */
	private int EscPosGSSetLeftIndent(byte[] data) throws TelpoException {

		final int CMDLEN = 4;

		if (data.length < (CMDLEN - 1))
			return 1;

		mleftIndent = (data[1] & 0x00ff) + 256 * (data[2] & 0x00ff);
		if (mleftIndent > MAX_DOTS_PER_LINE)
			mleftIndent = MAX_DOTS_PER_LINE;

		if (mPrinterMode == LINE_MODE)
			mThermalprinter.setLeftIndent(mleftIndent);

		return CMDLEN;
	}

	/**
	 * GS ( k pL pH cn fn ...: param holds the pL+256*pH bytes after pH, with fn in param[1].
	 * Function 67 sets the module size (capped at 8), 69 the error level (48 to 51), 80 stores the
	 * content, and 81 with 0x30 prints it and then clears it. The QR bitmap side is QcodeSize*40,
	 * so the default 3 gives 120 pixels. Blocks shorter than three bytes are skipped whole.
	 */
	private int EscPosGSPrinterQcode(byte[] data) throws TelpoException {
		if (data.length < 4)
			return 1;

		int dataLen = (data[2] & 0x00ff) + (data[3] & 0x00ff) * 256;
		if (data.length < 4 + dataLen)
			return 1;

		if (dataLen < 3)
			return 5 + dataLen;

		byte[] param = new byte[dataLen];
		System.arraycopy(data, 4, param, 0, dataLen);

		byte flag = param[1];

		switch (flag) {

		case 67:
			if (param[2] < 8)
				QcodeSize = (param[2] & 0xff);
			else
				QcodeSize = 8;

			break;

		case 69:
			if ((param[2] >= 48) && (param[2] <= 51))
				QcodeErrorLevel = (param[2] & 0xff);
			break;

		case 80:
			// The three leading bytes cn, fn and m are not content, so pL=7 stores 4 bytes.
			QcodeData = new byte[dataLen - 3];
			System.arraycopy(param, 3, QcodeData, 0, dataLen - 3);
			break;

		case 81:
			if ((param[2] == 0x30) && (QcodeData != null)) {
				Bitmap bitmap = encodeAsBitmap(new String(QcodeData), mcharset, QcodeSize * 40);
				mThermalprinter.printLogo(bitmap, false);
				QcodeData = null;
			}
			break;

		default:
			break;
		}

		return 5 + dataLen;
	}

	/**
	 * Sets print density only when the first parameter byte is '1' and the second is 1 to 12; the
	 * block is skipped by its declared length either way.
	 */
	private int EscPosGSSetGray(byte[] data) throws TelpoException {
		if (data.length < 4)
			return 1;

		int dataLen = (data[2] & 0x00ff) + (data[3] & 0x00ff) * 256;
		if (data.length < 4 + dataLen)
			return 1;

		byte[] param = new byte[dataLen];
		System.arraycopy(data, 4, param, 0, dataLen);

		if ((dataLen >= 2) && (param[0] == '1') && ((param[1] <= 12) && (param[1] > 0)))
			mThermalprinter.setGray(param[1] & 0xff);
		return 5 + dataLen;
	}

	/**
	 * Routes GS ( blocks by their second byte to density or QR handling; any other block is
	 * skipped by its own length, 5+pL+256*pH bytes.
	 */
	private int EscPosGSCustomFun(byte[] data) throws TelpoException {

		if (data.length < 4)
			return 1;

		int ret = -1;

		int dataLen = (data[2] & 0x00ff) + (data[3] & 0x00ff) * 256;
		switch (data[1]) {

		case 'K':
			ret = EscPosGSSetGray(data);
			break;

		case 'k':
			ret = EscPosGSPrinterQcode(data);
			break;

		default:
			ret = 5 + dataLen;
			break;
		}

		return ret;
	}

	/**
	 * The low nibble of n is the height factor and the high nibble the width factor, each plus one
	 * and capped at 2. For example, n=0x10 gives width 2 and height 1, and n=0x77 gives 2 by 2.
	 */
	private int EscPosGSSetCharSize(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		mCharHeightSize = (data[1] & 0x0f) + 1;
		mCharWidthSize = (data[1] >> 4) + 1;

		if (mCharHeightSize > 2)
			mCharHeightSize = 2;

		if (mCharWidthSize > 2)
			mCharWidthSize = 2;

		mThermalprinter.enlargeFontSize(mCharWidthSize, mCharHeightSize);
		return CMDLEN;
	}

	/**
	 * In line mode the right indent is what remains after the left margin and the width: a left
	 * margin of 0 and a width of 300 give 84. If margin and width together exceed 384, the right
	 * indent is 0.
	 */
	private int EscPosGSSetPritWidth(byte[] data) throws TelpoException {

		final int CMDLEN = 4;

		if (data.length < (CMDLEN - 1))
			return 1;

		int printWidth = (data[1] & 0x00ff) + 256 * (data[2] & 0x00ff);

		if (mPrinterMode == LINE_MODE) {
			if ((printWidth + mleftIndent) > MAX_DOTS_PER_LINE) {
				mThermalprinter.setRightIndent(0);
			} else {
				mThermalprinter.setRightIndent(MAX_DOTS_PER_LINE - mleftIndent - printWidth);
			}
		}

		return CMDLEN;
	}

	/**
	 * Capped at 384 dots; it is used only when a page is printed.
	 */
	private int EscPosGSSetPageModeOfeset(byte[] data) {

		final int CMDLEN = 4;

		if (data.length < (CMDLEN - 1))
			return 1;

		mPageModeUprightOfeset = (data[1] & 0x00ff) + 256 * (data[2] & 0x00ff);

		if (mPageModeUprightOfeset > 384)
			mPageModeUprightOfeset = 384;

		return CMDLEN;
	}

	/**
	 * data[0] is the GS opcode. GS V only consumes its bytes: 4 for m 65 or 66, which carry an
	 * extra byte, and 3 otherwise. Nothing is sent to the printer for it. Unknown opcodes consume
	 * just the lead byte.
	 */
	private int EscPosGSHandle(byte[] data) throws TelpoException {

		int ret = 0;

		switch (data[0]) {
		case 0x21:
			ret = EscPosGSSetCharSize(data);

			break;

		case 0x28:
			ret = EscPosGSCustomFun(data);

			break;

		case 0x42:
			ret = EscPosGSSetHighLight(data);

			break;

		case 0x48:
			ret = EscPosGSSetHri(data);

			break;

		case 0x4c:
			ret = EscPosGSSetLeftIndent(data);

			break;

		case 0x54:
			ret = EscPosGSSetOffset2Start(data);

			break;

		case 0x56:
			ret = ((data.length > 1) && ((data[1] == 65) || (data[1] == 66))) ? 4 : 3;
			break;

		case 0x57:
			ret = EscPosGSSetPritWidth(data);

			break;
		case 0x5c:
			ret = EscPosGSSetPageModeOfeset(data);

			break;

		case 0x66:
			ret = EscPosGSSetHriSize(data);

			break;

		case 0x68:
			ret = EscPosGSSetBarcodeHight(data);

			break;

		case 0x6b:
			ret = EscPosGSPrintBarcode(data);

			break;
		case 0x76:
			ret = EscPosGSPrintRawLogo(data);
			break;

		case 0x77:
			ret = EscPosGSSetBarcodeWide(data);
			break;

		default:
			ret = 1;
			LOG("Don't spport cmd :" + data[0]);
			LOG("spport" + StringUtil.toHexString(data));
			break;
		}

		return ret;
	}

	// 获取usbthermal串口号
	String[] portNum = new String[20];
	/**
	 * productNum[i] and portNum[i] come from the i-th Product= and Dev#= lines of the same
	 * listing, so equal indexes are meant to describe the same device.
	 */
	String[] productNum = new String[20];
	String[] readerNum = new String[4];
	private SharedPreferences preference;
	private SharedPreferences.Editor editor;

	/**
	 * Records a fixed-width slice after each occurrence of key, with the i-th occurrence stored at
	 * index i. Type 1 takes the 3 characters after "Dev#=", and type 2 takes the 19 characters
	 * after "Product=", which is the length of "USB Thermal Printer".
	 */
	private void searchAllIndex(String str, String key, int type) {
		if ((str == null) || str.equals(""))
			return;

		int a = str.indexOf(key);
		for (int i = -1; a != -1; a = str.indexOf(key, a + 1)) {
			i++;
			if (type == 1) {
				portNum[i] = str.substring(a + 5, a + 8);
				Log.d("idcard demo",
						"portNum[" + i + "]:" + portNum[i]);
			} else if (type == 2) {
				productNum[i] = str.substring(a + 8, a + 27);
				Log.d("idcard demo",
						"portNum[" + i + "]:" + portNum[i]);
			}
		}
	}

	/**
	 * Returns the device number of the first entry whose product is "USB Thermal Printer" and
	 * saves it under usbPrinterDev. If none matches, "-2" is saved and returned.
	 */
	private String checkPort(String[] port, String[] product) {
		int k = -1;
		for (int i = 0; i < 20; i++) {
			if ((productNum[i] != null)
					&& productNum[i].equals("USB Thermal Printer")) {
				k++;
				readerNum[k] = portNum[i];
				Log.d("idcard demo", "readnum[]:" + readerNum[k]);
				editor.putString("usbPrinterDev", readerNum[k]);
				editor.commit();
				return readerNum[k];
			}
		}
		editor.putString("usbPrinterDev", "-2"); // -2表示未发现usb热敏打印机
		editor.commit();
		return "-2";
	}

	/**
	 * Reads the kernel USB device list through a shell command and pairs device numbers with
	 * product names.
	 */
	private String getUsbPrinterDev() {
		String devices = ShellUtils.execCommand("cat /proc/bus/usb/devices", false).successMsg;
		searchAllIndex(devices, "Dev#=", 1);
		searchAllIndex(devices, "Product=", 2);
		return checkPort(portNum, productNum);
	}

	/**
	 * ESC @ restarts the printer with a stop, a 250 ms pause and start(0) on first use, when no
	 * USB printer is found, or when the device differs from the stored one. In every case it then
	 * resets the printer, selects monospace text and density 6, and marks the object initialised.
	 * Two bytes, lead and '@', are consumed.
	 */
	private int EscPosESCINIT(byte[] data) throws TelpoException {

		final int CMDLEN = 2;

		String dev = getUsbPrinterDev();
		Log.d("idcard demo", "getUsbPrinterDev():" + dev);
		Log.d("idcard demo", "preference:" + preference.getString("usbPrinterDev", "-1"));
		if (!isInit || dev.equals("-2")
				|| !dev.equals(preference.getString("usbPrinterDev", "-1"))) {
			mThermalprinter.stop();
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThermalprinter.start(0);
		}

		mThermalprinter.reset();
		mThermalprinter.setMonoSpace(true);
		mThermalprinter.setGray(6);
		isInit = true;
		return CMDLEN;
	}

	/**
	 * Accepts only 0, 1 and 2; the value also goes into mAlgin because raster images do their own
	 * padding from it.
	 */
	private int EscPosESCSetAlgin(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		if ((data[1] != 0x02) && (data[1] != 0x01) && (data[1] != 0x00))
			return 1;

		if (data[1] == 0x02) {
			mThermalprinter.setAlgin(2);
			mAlgin = 2;
		} else if (data[1] == 0x01) {
			mThermalprinter.setAlgin(1);
			mAlgin = 1;
		} else if (data[1] == 0x00) {
			mThermalprinter.setAlgin(0);
			mAlgin = 0;
		}
		return CMDLEN;
	}

	/**
	 * Handles both ESC J and ESC d: buffered text is printed first, so the feed follows it, then n
	 * is passed to walkPaper unchanged.
	 */
	private int EscPosESCWalkPaper(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		EscPosHandleBuferPrint();
		printerBuffer = null;
		mThermalprinter.walkPaper(data[1] & 0xff);
		return CMDLEN;
	}

	/**
	 * Bit 0 selects the 9x17 font instead of 12x24, bit 3 bold, bit 4 double height, bit 5 double
	 * width and bit 6 underline. Because magnification is recomputed from bits 4 and 5, this
	 * overrides any earlier GS ! setting.
	 */
	private int EscPosESCSetMode(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		LOG("EscPosESCSetMode=" + data[1]);
		if (data.length < (CMDLEN - 1))
			return 1;

		if (((data[1] >> 0) & 0x1) == 0x01) {
			mThermalprinter.setTextSize(17);
			mFontHeigh = 17;
			mFontWidth = 9;

		} else {
			mThermalprinter.setTextSize(24);
			mFontHeigh = 24;
			mFontWidth = 12;
		}

		if (((data[1] >> 3) & 0x1) == 0x01)
			mThermalprinter.setBold(true);
		else
			mThermalprinter.setBold(false);

		if (((data[1] >> 4) & 0x1) == 0x01)
			mCharHeightSize = 2;
		else
			mCharHeightSize = 1;

		if (((data[1] >> 5) & 0x1) == 0x01)
			mCharWidthSize = 2;
		else
			mCharWidthSize = 1;

		mThermalprinter.enlargeFontSize(mCharWidthSize, mCharHeightSize);

		if (((data[1] >> 6) & 0x1) == 0x01)
			mThermalprinter.setUnderline(true);
		else
			mThermalprinter.setUnderline(false);

		return CMDLEN;
	}

	/**
	 * Serves both ESC E and ESC G; only bit 0 counts, so n=0x31 turns bold on and n=2 turns it
	 * off.
	 */
	private int EscPosESCSetBlod(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		if (((data[1] >> 0) & 0x1) == 0x01)
			mThermalprinter.setBold(true);
		else
			mThermalprinter.setBold(false);
		return CMDLEN;
	}

	/**
	 * Only bit 0 counts: n=1 or '1' turns the underline on, while n=2 turns it off.
	 */
	private int EscPosESCSetUnderline(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		if (((data[1] >> 0) & 0x1) == 0x01)
			mThermalprinter.setUnderline(true);
		else
			mThermalprinter.setUnderline(false);
		return CMDLEN;
	}

	/**
	 * The index selects a charset name from EscPosUtil.escPosCharSetStrings. An index past the
	 * table or one naming an empty entry leaves mcharset unchanged and only logs.
	 */
	private int EscPosESCSetCharset(byte[] data) {
		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		int index = data[1] & 0xff;
		if ((index < EscPosUtil.escPosCharSetStrings.length)
				&& !EscPosUtil.escPosCharSetStrings[index].equals(""))
			mcharset = EscPosUtil.escPosCharSetStrings[index];
		else
			Log.e(TAG, "The charset isn't supported");

		return CMDLEN;
	}

	/**
	 * The index is checked against escPosCountriesCharSetStrings, but the name applied comes from
	 * escPosCharSetStrings at the same index, so it must be in range for both tables.
	 */
	private int EscPosESCSetCountriesCharset(byte[] data) {
		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		int index = data[1] & 0xff;
		if ((index < EscPosUtil.escPosCountriesCharSetStrings.length)
				&& (index < EscPosUtil.escPosCharSetStrings.length)
				&& !EscPosUtil.escPosCountriesCharSetStrings[index].equals(""))
			mcharset = EscPosUtil.escPosCharSetStrings[index];
		else
			Log.e(TAG, "The charset isn't supported");

		return CMDLEN;
	}	

	/**
	 * The parameter byte is passed on as a signed byte.
	 */
	private int EscPosESCSetCharSpace(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		mThermalprinter.setCharSpace(data[1]);

		return CMDLEN;
	}

	private int EscPosESCSetLineSpace(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		mThermalprinter.setLineSpace(data[1]);

		return CMDLEN;
	}

	/**
	 * Cancel printing special space behaviors, and restore default space
	 */
	private int EscPosESCSetDefaultLineSpace(byte[] data) throws TelpoException {

		final int CMDLEN = 2;

		if (data.length < (CMDLEN - 1))
			return 1;

		mThermalprinter.setLineSpace(0);

		return CMDLEN;
	}

	/**
	 * Only n=0x51 has an effect, selecting monospace text; other values are consumed without
	 * effect.
	 */
	private int EscPosESCSetTextType(byte[] data) throws TelpoException {

		final int CMDLEN = 3;

		if (data.length < (CMDLEN - 1))
			return 1;

		switch (data[1]) {
		case 0x51:
			mThermalprinter.setMonoSpace(true);
			break;
		default:
			break;
		}
		return CMDLEN;
	}

	/**
	 * ESC W carries eight bytes, four little-endian pairs. Only mX is clamped here; mDx is trimmed
	 * when the page is printed.
	 */
	private int EscPosESCSetPageSize(byte[] data) throws TelpoException {

		final int CMDLEN = 10;

		if (data.length < (CMDLEN - 1))
			return 1;

		mX = (data[1] & 0x00ff) + 256 * (data[2] & 0x00ff);
		mY = (data[3] & 0x00ff) + 256 * (data[4] & 0x00ff);
		mDx = (data[5] & 0x00ff) + 256 * (data[6] & 0x00ff);
		mDy = (data[7] & 0x00ff) + 256 * (data[8] & 0x00ff);

		if (mX > MAX_DOTS_PER_LINE)
			mX = MAX_DOTS_PER_LINE;

		return CMDLEN;

	}

	/**
	 * In line mode the command is consumed and nothing is printed.
	 */
	private int EscPosESCPagePrintBuff(byte[] data) throws TelpoException {

		final int CMDLEN = 2;

		if (data.length < (CMDLEN - 1))
			return 1;

		if (mPrinterMode == PAGE_MODE)
			EscPosHandleBuferPrint();

		return CMDLEN;
	}

	/**
	 * Has no parameters, so no length check is made. With the default area, mX 360 and mDx 24, the
	 * right indent is 0 and the left indent 360.
	 */
	private int EscPosESCSetPageMode(byte[] data) throws TelpoException {

		final int CMDLEN = 2;

		mPrinterMode = PAGE_MODE;
		mOffest = 0;
		mThermalprinter.setRightIndent(MAX_DOTS_PER_LINE - mDx - mX);
		mThermalprinter.setLeftIndent(mX);

		return CMDLEN;
	}

	/**
	 * ESC * m nL nH d...: m 0 and 1 are 8-dot columns of one byte, and m 32 and 33 are 24-dot
	 * columns of three bytes. m 0 and 32 double each column horizontally. Column-major data is
	 * converted to the row-major bitmap printLogoRaw takes, with alignment padding in front of
	 * each row. m=33 with 10 columns reads 30 bytes, makes a 24-dot-high image and consumes 35
	 * bytes.
	 */
	private int EscPosSetBitMapMode(byte[] data) throws TelpoException {

		int bitLen = 1;
		boolean doubleMode = false;

		int mode = 0;

		int width;
		int height;

		if (data.length < 4) {
			LOG("data error ");
			return 1;
		}

		mode = data[1] & 0x00ff;

		switch (mode) {
		case 0:
			bitLen = 1;
			doubleMode = true;
			break;

		case 1:
			bitLen = 1;
			doubleMode = false;
			break;

		case 32:
			bitLen = 3;
			doubleMode = true;
			break;

		case 33:
			bitLen = 3;
			doubleMode = false;
			break;

		default:
			bitLen = 1;
			break;
		}

		if (data.length - 4 < (data[2] & 0x00ff) + 256 * (data[3] & 0x00ff)) {
			LOG("Data isn't enough");
			return 1;
		}

		if (doubleMode) {
			height = bitLen * 8;
			width = (data[2] & 0x00ff) + 256 * (data[3] & 0x00ff);

			LOG("heigh:" + height + " width:" + width);

			byte[] bitmap = new byte[height * ((width + 7) / 8)];
			// The buffer is at least height*(width+7)/8 bytes, which is never less than
			// width*bitLen, so the copy fits.
			System.arraycopy(data, 4, bitmap, 0, width * bitLen);

			byte[] temp = new byte[height * 2 * ((width + 7) / 8)];

			// Repeat every column to double the width
			if (bitLen == 1) {
				// With one byte per column each byte is written twice in a row, so column c
				// becomes columns 2c and 2c+1.
				for (int m = 0; m < (bitmap.length); m++) {
					temp[2 * m] = bitmap[m];
					temp[2 * m + 1] = bitmap[m];
				}
			} else {
				// With three bytes per column the whole group is repeated: byte 1 of column 2 goes
				// to temp[13] and temp[16].
				for (int m = 0; m < (bitmap.length); m++) {
					temp[((m / bitLen) * 2 * bitLen) + (m % bitLen)] = bitmap[m];
					temp[((m / bitLen) * 2 * bitLen) + (bitLen) + (m % bitLen)] = bitmap[m];
				}
			}

			// The cap applies after doubling, so more than 192 source columns are cut at the right
			// edge.
			width = width * 2;
			if (width > MAX_DOTS_PER_LINE)
				width = MAX_DOTS_PER_LINE;

			int initWidth = 0;
			switch (mAlgin) {
			case 1:
				initWidth = (MAX_DOTS_PER_LINE - width) / 2;
				break;

			case 0:
				initWidth = 0;
				break;

			case 2:
				initWidth = MAX_DOTS_PER_LINE - width;
				break;

			default:
				break;
			}

			initWidth = (initWidth / 8) * 8;

			// Each row holds initWidth/8 blank bytes followed by the image bytes.
			byte[] printmap = new byte[height * ((width + 7) / 8 + initWidth / 8)];

			// Row k, row byte n and bit m come from column n*8+m; the source byte is column*bitLen
			// + k/8 and the bit is 7-k%8. For k=10, n=0 and m=3 with bitLen 3, byte 10 bit 5
			// becomes bit 4 of the row byte.
			for (int k = 0; k < height; k++) {
				for (int n = 0; n < ((width + 7) / 8); n++) {
					for (int m = 0; m < 8; m++) {
						// Convert column-ordered dots into row-ordered bytes
						printmap[(k * (((width + 7) / 8 + initWidth / 8)) + n + initWidth / 8)] |= ((temp[(n * 8 * bitLen)
								+ (m * bitLen + (k / 8))] & (0x01 << (7 - k % 8))) >> (7 - (k % 8))) << (7 - m);
					}
				}
			}

			mThermalprinter.printLogoRaw(printmap, width + initWidth, height, true);

		} else {
			height = bitLen * 8;
			width = (data[2] & 0x00ff) + 256 * (data[3] & 0x00ff);

			LOG("heigh:" + height + " width:" + width);

			// The narrowed width limits which columns are read; the bytes consumed still follow nL
			// and nH.
			width = width > MAX_DOTS_PER_LINE ? MAX_DOTS_PER_LINE : width;

			int initWidth = 0;
			switch (mAlgin) {
			case 1:
				initWidth = (MAX_DOTS_PER_LINE - width) / 2;
				break;

			case 0:
				initWidth = 0;
				break;

			case 2:
				initWidth = MAX_DOTS_PER_LINE - width;
				break;

			default:
				break;
			}

			initWidth = (initWidth / 8) * 8;

			byte[] bitmap = new byte[height * ((width + 7) / 8)];
			System.arraycopy(data, 4, bitmap, 0, width * bitLen);

			byte[] printmap = new byte[height * ((width + 7) / 8 + initWidth / 8)];

			for (int k = 0; k < height; k++) {
				for (int n = 0; n < ((width + 7) / 8); n++) {
					for (int m = 0; m < 8; m++) {
						// Convert column-ordered dots into row-ordered bytes
						printmap[(k * (((width + 7) / 8 + initWidth / 8)) + initWidth / 8 + n)] |= ((bitmap[(n * 8 * bitLen)
								+ (m * bitLen + (k / 8))] & (0x01 << (7 - k % 8))) >> (7 - (k % 8))) << (7 - m);
					}
				}
			}

			mThermalprinter.printLogoRaw(printmap, width + initWidth, height, true);

		}

		// The five header bytes are lead, '*', m, nL and nH, followed by the column data; this
		// count does not change with doubling or clamping.
		return bitLen * ((data[2] & 0x00ff) + 256 * (data[3] & 0x00ff)) + 5;
	}

	/**
	 * The offset is clamped to 384 and rounded down to a multiple of 8, so 100 becomes 96; it
	 * takes effect at the next flush.
	 */
	private int EscPosSetOffest(byte[] data) throws TelpoException {

		final int CMDLEN = 4;

		if (data.length < (CMDLEN - 1))
			return 1;

		mOffest = (data[1] & 0x00ff) + 256 * (data[2] & 0x00ff);

		if (mOffest > MAX_DOTS_PER_LINE)
			mOffest = MAX_DOTS_PER_LINE;

		mOffest = (mOffest / 8) * 8;

		return CMDLEN;
	}

	/**
	 * Adds a rounded, clamped step to the current offset; only forward steps are possible.
	 */
	private int EscPosSetRelativeOffest(byte[] data) throws TelpoException {

		final int CMDLEN = 4;

		if (data.length < (CMDLEN - 1))
			return 1;

		int offset = (data[1] & 0x00ff) + 256 * (data[2] & 0x00ff);

		if (offset > MAX_DOTS_PER_LINE)
			offset = MAX_DOTS_PER_LINE;

		offset = (offset / 8) * 8;
		mOffest += offset;

		return CMDLEN;
	}

	/**
	 * Returns to line mode and drops any page content without printing it.
	 */
	private int EscPosSetLineMode(byte[] data) throws TelpoException {

		final int CMDLEN = 2;

		if (data.length < (CMDLEN - 1))
			return 1;

		mPrinterMode = LINE_MODE;
		printerBuffer = null;
		mThermalprinter.setLeftIndent(0);
		mThermalprinter.setRightIndent(0);

		return CMDLEN;
	}

	/**
	 * data[0] is the ESC opcode. Only ESC @ may run before initialisation. Two opcodes share the
	 * bold handler and two share the feed handler. Unknown opcodes consume just the lead byte, so
	 * their parameters fall through as text.
	 */
	private int EscPosESCHandle(byte[] data) throws TelpoException {
		int ret = 0;

		if ((data[0] != 0x40) && !isInit)
			throw new TelpoException("Equipment not initialized");

		switch (data[0]) {
		case 0x0c:
			ret = EscPosESCPagePrintBuff(data);
			break;

		case 0x20:
			ret = EscPosESCSetCharSpace(data);
			break;

		case 0x21:
			ret = EscPosESCSetMode(data);
			break;

		case 0x24:
			ret = EscPosSetOffest(data);
			break;

		case 0x2a:
			ret = EscPosSetBitMapMode(data);
			break;

		case 0x2d:
			ret = EscPosESCSetUnderline(data);
			break;

		case 0x32:
			ret = EscPosESCSetDefaultLineSpace(data);
			break;

		case 0x33:
			ret = EscPosESCSetLineSpace(data);
			break;

		case 0x40:
			ret = EscPosESCINIT(data);
			break;

		case 0x45:
			ret = EscPosESCSetBlod(data);
			break;

		case 0x47:
			ret = EscPosESCSetBlod(data);
			break;

		case 0x4a:
			ret = EscPosESCWalkPaper(data);
			break;

		case 76:
			ret = EscPosESCSetPageMode(data);
			break;

		case 77:
			ret = EscPosESCSetTextType(data);
			break;

		case 82:
			ret = EscPosESCSetCountriesCharset(data);
			break;

		case 83:
			ret = EscPosSetLineMode(data); // Set line mode
			break;

		case 87:
			ret = EscPosESCSetPageSize(data);
			break;

		case 0x5c:
			ret = EscPosSetRelativeOffest(data);
			break;

		case 0x61:
			ret = EscPosESCSetAlgin(data);
			break;

		case 0x64:
			ret = EscPosESCWalkPaper(data);
			break;

		case 0x74:
			ret = EscPosESCSetCharset(data);
			break;

		default:
			ret = 1;
			LOG("spport" + StringUtil.toHexString(data));
			break;
		}

		return ret;
	}

	private void printEscposString(EscPosCom escPosCom) {

		String hex = StringUtil.toHexString(escPosCom.getEscPosData());

		LOG("type:" + escPosCom.getEscPosType() + " data:" + hex);
	}

	/**
	 * LF prints the buffer, or in line mode feeds one font height when the buffer is empty. FF and
	 * CR only print the buffer. CAN discards page-mode content. FS is skipped with no
	 * initialisation check. Any other type counts as one byte.
	 */
	private int EscPosHandle(EscPosCom escPosCom) throws TelpoException {
		int ret = 0;


		switch (escPosCom.getEscPosType()) {
		case 0xa:
			if (!isInit)
				throw new TelpoException("Equipment not initialized");
			if (printerBuffer != null)
				EscPosHandleBuferPrint();
			else if (mPrinterMode == LINE_MODE)
				mThermalprinter.walkPaper(mFontHeigh);
			ret = 1;
			break;

		case 0xc:
			if (!isInit)
				throw new TelpoException("Equipment not initialized");
			if (printerBuffer != null)
				EscPosHandleBuferPrint();
			ret = 1;
			break;

		case 0xd:
			if (!isInit)
				throw new TelpoException("Equipment not initialized");
			if (printerBuffer != null)
				EscPosHandleBuferPrint();
			ret = 1;
			break;

		case 0x1b:
			ret = EscPosESCHandle(escPosCom.getEscPosData());
			break;

		case 0x1c:
			ret = EscPosFSHandle(escPosCom.getEscPosType(), escPosCom.getEscPosData());
			break;

		case 0x1d:
			if (!isInit)
				throw new TelpoException("Equipment not initialized");
			ret = EscPosGSHandle(escPosCom.getEscPosData());
			break;

		case 0x18:
			if (!isInit) {
				throw new TelpoException("Equipment not initialized");
			}
			if (mPrinterMode == PAGE_MODE) {
				printerBuffer = null;
			}
			ret = 1;
			break;

		default:
			ret = 1;
			break;
		}

		return ret;
	}

	private Context mContext = null;
	/**
	 * Created once from mContext by reflection and reused by later calls.
	 */
	private Object mEscPos;

	/**
	 * Loads the class by name, builds one instance with mContext, and invokes its public
	 * EscPosCommandExe with data. A failure inside that call is mapped by its text to
	 * NoPaperException, OverHeatException or BlackBlockNotFoundException, and anything else
	 * becomes TelpoException. Being synchronized, concurrent calls run one at a time.
	 */
	private synchronized void EscPosCommandExeSystem(byte[] data)
			throws TelpoException {

		Class<?> thermalPrinter = null;
		Method method = null;
		Object obj = null;

		Constructor constructor = null;

		try {
			thermalPrinter = Class
					.forName("com.common.sdk.thermalprinter.escpos.EscPos");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			try {
				throw new InternalErrorException();
			} catch (InternalErrorException e1) {
				e1.printStackTrace();
			}
		}

		try {
			constructor = thermalPrinter.getConstructor(Context.class);
		} catch (NoSuchMethodException e2) {
			e2.printStackTrace();
		}

		if (mEscPos == null)
			try {
				mEscPos = constructor.newInstance(mContext);
			} catch (InstantiationException e2) {
				e2.printStackTrace();
			} catch (IllegalAccessException e2) {
				e2.printStackTrace();
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
			} catch (InvocationTargetException e2) {
				e2.printStackTrace();
			}

		try {
			method = thermalPrinter.getMethod("EscPosCommandExe", byte[].class);// 获取指定参数类型的方法
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			try {
				throw new InternalErrorException();
			} catch (InternalErrorException e1) {
				e1.printStackTrace();
			}
		}

		try {
			method.invoke(mEscPos , data);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			try {
				throw new InternalErrorException();
			} catch (InternalErrorException e1) {
				e1.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			try {
				throw new InternalErrorException();
			} catch (InternalErrorException e1) {
				e1.printStackTrace();
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			if (e.getTargetException().toString().contains("NoPaper"))
				throw new NoPaperException();
			else if (e.getTargetException().toString().contains("OverHeat"))
				throw new OverHeatException();
			else if (e.getTargetException().toString()
					.contains("BlackBlock"))
				throw new BlackBlockNotFoundException();
			else
				throw new TelpoException();
		}
	}

	/**
	 * Public entry point. The for loop walks the whole array in one pass. The tail copy then moves
	 * comPos to the end, so the while body runs once. Take "AB", ESC a 1, "CD", LF, with ESC and
	 * LF listed in ComType. "AB" is buffered, ESC a returns 3 and the scan resumes at 'C'. At LF,
	 * "CD" is buffered, the flush prints "ABCD", and nothing is left.
	 */
	public void EscPosCommandExe(byte[] data) throws TelpoException {

		int i = 0;
		int k = 0;
		int comLen = 0;
		int comPos = 0;

		boolean isCmd = false;

		if (data == null)
			throw new TelpoException();
		EscPosCom escPosCom = null;

		if (mThermalprinter == null)
			throw new TelpoException();

		if (data.length > 1) {			
			while (comPos < data.length - 1) {

				for (i = 0; i < data.length; i++) {
					for (k = 0; k < EscPosUtil.ComType.length; k++)
						if (data[i] == EscPosUtil.ComType[k]) {
							if ((i - comPos) > 0) {
								byte[] bufData = new byte[(i - comPos)];
								System.arraycopy(data, comPos, bufData, 0, (i - comPos));
								write2PrinterBuffer(bufData);
							}

							// The handler receives every byte after the lead, up to the end of the
							// input, and decides itself how many belong to it.
							byte[] comData = new byte[data.length - 1 - i];
							System.arraycopy(data, i + 1, comData, 0, data.length - i - 1);
							escPosCom = new EscPosCom(data[i], comData);

							comLen = EscPosHandle(escPosCom);
							if (comLen > 0)
								i += (comLen - ESC_POS_HEAD_LEN);

							comPos = i + 1;
							break;
						}
				}

				if (comPos < data.length) {
					byte[] bufData = new byte[data.length - comPos];
					System.arraycopy(data, comPos, bufData, 0, data.length - comPos);
					write2PrinterBuffer(bufData);
					comPos = data.length;
				}
			}

		} else {
			// A single byte is either run as a command with no following data or buffered as text.
			for (k = 0; k < EscPosUtil.ComType.length; k++) {
				if (data[0] == EscPosUtil.ComType[k]) {

					escPosCom = new EscPosCom(data[0], null);

					comLen = EscPosHandle(escPosCom);
					
					if (comLen < 0) {
						throw new TelpoException();
					}

					isCmd = true;
					break;
				}
			}

			if (isCmd == false) {
				write2PrinterBuffer(new byte[] { data[0] });
			}
		}
		// Prints anything still queued on the printer once initialised.
		if (isInit)
			mThermalprinter.printString();

	}

	/**
	 * A writer error becomes TelpoException; when CreateCode returns null, a text message is
	 * printed in place of the barcode.
	 */
	private synchronized void printBarcode(BarcodeFormat type,
			String barcode, int BarcodeWide, int BarcodeHight) throws TelpoException {

		Bitmap bitmap = null;
		try {
			bitmap = CreateCode(barcode, type, BarcodeWide, BarcodeHight);
		} catch (WriterException e) {
			throw new TelpoException();
		}

		if (bitmap == null)
		{
			mThermalprinter.addString("width error!!!");
			mThermalprinter.printString();
		}
		else
			mThermalprinter.printLogo(bitmap, true);
	}

	/**
	 * Error level bytes 48 to 51 map to L, M, Q and H, and any other value falls back to L. Empty
	 * content or an encoding failure returns null. Set modules become black pixels and the rest
	 * white, in a size by size RGB_565 bitmap.
	 */
	private static final Bitmap encodeAsBitmap(String content,
			String encodeType, int size) {

		if (TextUtils.isEmpty(content))
			return null;

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, encodeType);

		if (QcodeErrorLevel == 48)
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		else if (QcodeErrorLevel == 49)
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		else if (QcodeErrorLevel == 50)
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
		else if (QcodeErrorLevel == 51)
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		else
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(content,
					BarcodeFormat.QR_CODE, size, size, hints);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return null;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		// 根据二维码的数据生成图像（Bitmap）
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			int offset = y * size;
			for (int x = 0; x < size; x++) {
				pixels[offset + x] = result.get(x, y) ? 0 : 0xFFFFFF;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565);
	}

	/**
	 * The pixel size comes from the matrix the writer returns, not from the requested width and
	 * height. Set modules become opaque black and the rest opaque white.
	 */
	private Bitmap CreateCode(String str, BarcodeFormat type,
			int bmpWidth, int bmpHeight) throws WriterException {

		BitMatrix matrix = new MultiFormatWriter().encode(str, type, bmpWidth,	bmpHeight);

		if (matrix == null)
			return null;

		int width = matrix.getWidth();
		int height = matrix.getHeight();

		LOG("width:" + width + " height:" + height);

		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y))
					pixels[y * width + x] = 0xff000000;
				else
					pixels[y * width + x] = 0xffffffff;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;

	}

	/**
	 * Input not starting with '{' is returned unchanged. Otherwise the bytes are split at '{'
	 * markers, and the letter after each marker selects how the following bytes are read. "{{"
	 * adds a literal '{'. For 'A', 'B' and '1' to '4' the bytes are copied as text. For 'C' each
	 * byte is written as two decimal digits. For example, {B12{C followed by 0x22 0x05 gives
	 * "123405". A lone '{' gives null, and the caller then prints nothing.
	 */
	private String code128toString(byte[] code) {
		byte[] sonCode = null;
		String codeString = null;

		int i = 0;
		int k = 0;
		int pos = 0;

		byte[] temp = null;
		String tempS = null;
		String s2 = null;

		if (code[0] == '{')
			i++;
		else
			return new String(code);

		for (; i < (code.length); i++) {
			if (code[i] == '{') {
				if (code[i + 1] == '{') {
					i++;
					if (codeString != null)
						codeString += "{";
					else
						codeString = "{";
				} else {

					sonCode = new byte[i - pos - 1];
					System.arraycopy(code, pos + 1, sonCode, 0, i - 1 - pos);
					pos = i;

					switch (sonCode[0]) {

					case '1':
					case '2':
					case '3':
					case '4':
					case 'A':
					case 'B':
						temp = new byte[sonCode.length - 1];
						System.arraycopy(sonCode, 1, temp, 0, sonCode.length - 1);
						if (codeString != null)
							codeString += new String(temp);
						else
							codeString = new String(temp);

						break;

					case 'C':
						tempS = null;
						for (k = 1; k < sonCode.length; k++) {
							if ((sonCode[k] < 10))
								s2 = "0" + String.valueOf(sonCode[k] & 0xff);
							else
								s2 = String.valueOf(sonCode[k] & 0xff);

							if (tempS != null)
								tempS += s2;
							else
								tempS = s2;
						}
						if (codeString != null)
							codeString += tempS;
						else
							codeString = tempS;
						break;
					}
				}
			}
		}

		// The last segment has no closing marker, so it is converted here after the loop in the
		// same way.
		if (pos != (code.length - 1)) {
			sonCode = new byte[code.length - 1 - pos];
			System.arraycopy(code, pos + 1, sonCode, 0, code.length - 1 - pos);
			switch (sonCode[0]) {

			case '1':
			case '2':
			case '3':
			case '4':
			case 'A':
			case 'B':
				temp = new byte[sonCode.length - 1];
				System.arraycopy(sonCode, 1, temp, 0, sonCode.length - 1);
				if (codeString != null)
					codeString += new String(temp);
				else
					codeString = new String(temp);

				break;

			case 'C':
				tempS = null;
				for (k = 1; k < sonCode.length; k++) {
					if ((sonCode[k] < 10))
						s2 = "0" + String.valueOf(sonCode[k] & 0xff);
					else
						s2 = String.valueOf(sonCode[k] & 0xff);

					if (tempS != null)
						tempS += s2;
					else
						tempS = s2;
				}
				if (codeString != null)
					codeString += tempS;
				else
					codeString = tempS;

				break;
			}

		}

		return codeString;
	}

}
