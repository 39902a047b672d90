package com.common.sdk.printer.escpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.calls;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;
import com.telpo.tps550.api.util.ShellUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EscPosTest {

	private EscPos escPos;
	private UsbThermalPrinter printer;

	@Before
	public void setUp() {
		escPos = new EscPos(RuntimeEnvironment.getApplication());
		printer = escPos.mThermalprinter = spy(escPos.mThermalprinter);
	}

	/** Hands EscPos the string's chars as bytes, as a point-of-sale app sends them. */
	private void send(String bytes) throws TelpoException {
		escPos.EscPosCommandExe(bytes.getBytes(StandardCharsets.ISO_8859_1));
	}

	private String printedDots(boolean flag) throws TelpoException {
		ArgumentCaptor<byte[]> image = ArgumentCaptor.forClass(byte[].class);
		ArgumentCaptor<Integer> width = ArgumentCaptor.forClass(Integer.class);
		ArgumentCaptor<Integer> height = ArgumentCaptor.forClass(Integer.class);
		verify(printer).printLogoRaw(image.capture(), width.capture(), height.capture(), eq(flag));
		StringBuilder dots = new StringBuilder(width.getValue() + "x" + height.getValue());
		int rowBytes = (width.getValue() + 7) / 8;
		for (int y = 0; y < height.getValue(); y++)
			for (int x = 0; x < rowBytes * 8; x++)
				if ((image.getValue()[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0)
					dots.append(' ').append(x).append(',').append(y);
		return dots.toString();
	}

	private Bitmap printedLogo(boolean flag) throws TelpoException {
		ArgumentCaptor<Bitmap> logo = ArgumentCaptor.forClass(Bitmap.class);
		verify(printer).printLogo(logo.capture(), eq(flag));
		return logo.getValue();
	}

	private static Result decode(Bitmap bitmap, BarcodeFormat format) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
				Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format)));
	}

	@Test
	public void initialiseProbesUsbAndRestartsPrinter() throws Exception {
		send("\u001b@");
		InOrder order = inOrder(printer);
		order.verify(printer).stop();
		order.verify(printer).start(0);
		order.verify(printer).reset();
		order.verify(printer).setMonoSpace(true);
		order.verify(printer).setGray(6);
		assertEquals("-2", RuntimeEnvironment.getApplication().getSharedPreferences("ESCPOS", Context.MODE_PRIVATE)
				.getString("usbPrinterDev", null));

		ShellUtils.CommandResult devices = new ShellUtils.CommandResult();
		devices.successMsg = "T:  Bus=01 Dev#=  2\nS:  Product=USB Thermal Printer\n";
		try (MockedStatic<ShellUtils> shell = mockStatic(ShellUtils.class)) {
			shell.when(() -> ShellUtils.execCommand(anyString(), anyBoolean())).thenReturn(devices);
			send("\u001b@");
			setUp();
			send("\u001b@\u001b@");
		}
		verify(printer).start(0);
		verify(printer, times(2)).reset();
	}

	@Test
	public void commandsBeforeInitialiseAndNullDataThrow() {
		for (String command : new String[] { "\n", "\r", "\u000c", "\u0018", "\u001ba\u0001", "\u001d!\u0011" })
			assertThrows(TelpoException.class, () -> send(command));
		assertThrows(TelpoException.class, () -> escPos.EscPosCommandExe(null));
	}

	@Test
	public void textIsPrintedAtLineFeedCarriageReturnAndFormFeed() throws Exception {
		send("\u001b@Hello\n");
		send("Tab\rSecond line\u000c");
		send("\u001ba\u0001X");
		send("\n");
		send("\u001dV\u0000\u001dVB\u0003\u001c&\u001cC\u0001\u001c.Y\n");
		InOrder order = inOrder(printer);
		for (String line : new String[] { "Hello", "Tab", "Second line", "X", "Y" }) {
			order.verify(printer).addString(line);
			order.verify(printer, calls(1)).printString();
		}
	}

	@Test
	public void codeTableFollowsEscTAndEscRAndStaysWhenUnsupported() throws Exception {
		send("\u001b@\u001bt\u0011\u0080\n");
		send("\u001bt\u0001\u0080\n\u001bt\u00c8\u0080\n");
		send("\u001bR\u0000\u009c\n\u001bR\u0001\u009c\n");
		InOrder order = inOrder(printer);
		order.verify(printer, times(3)).addString("\u0410");
		order.verify(printer, times(2)).addString("\u00a3");
	}

	@Test
	public void characterStyleCommands() throws Exception {
		send("\u001b@\u001b!\u0079\u001bE\u0000\u001bG\u0001\u001b-\u0001\u001d!\u0010\u001dB\u0001\u001b \u0005\u001bMQ");
		InOrder order = inOrder(printer);
		order.verify(printer).setTextSize(17);
		order.verify(printer).setBold(true);
		order.verify(printer).enlargeFontSize(2, 2);
		order.verify(printer).setUnderline(true);
		order.verify(printer).setBold(false);
		order.verify(printer).setBold(true);
		order.verify(printer).setUnderline(true);
		order.verify(printer).enlargeFontSize(2, 1);
		order.verify(printer).setHighlight(true);
		order.verify(printer).setCharSpace(5);
		order.verify(printer).setMonoSpace(true);
	}

	@Test
	public void spacingAndFeed() throws Exception {
		send("\u001b@\u001b3\u001e\u001b2AB\u001bJ\u0014\u001bd\u0003");
		InOrder order = inOrder(printer);
		order.verify(printer).setLineSpace(30);
		order.verify(printer).setLineSpace(0);
		order.verify(printer).addString("AB");
		order.verify(printer).walkPaper(20);
		order.verify(printer).walkPaper(3);
	}

	@Test
	public void layoutCommands() throws Exception {
		send("\u001b@\u001ba\u0002\u001dL\u0028\u0000\u001dW\u00c8\u0000\u001b$\u0014\u0000\u001b\\\u0009\u0000A\n");
		send("C\u001dT\u0000");
		send("D\u001dT\u0001\n");
		InOrder order = inOrder(printer);
		order.verify(printer).setAlgin(2);
		order.verify(printer).setLeftIndent(40);
		order.verify(printer).setRightIndent(144);
		order.verify(printer).setLeftIndent(24);
		order.verify(printer).addString("A");
		order.verify(printer).setLeftIndent(24);
		order.verify(printer).addString("C");
		verify(printer, never()).addString("D");
	}

	@Test
	public void pageModePrintsAreaDropsDataAndReturnsToStandardMode() throws Exception {
		send("\u001b@\u001bL\u001bW\u0000\u0000\n\u0000\u0078\u0000\u0030\u0000\u001d\\\u0018\u0000PAGE\u001b\u000c");
		send("\u0018\u001b\u000cX\u001b\u000c\u001bSL\n");
		InOrder order = inOrder(printer);
		order.verify(printer).setRightIndent(0);
		order.verify(printer).setLeftIndent(360);
		order.verify(printer).setRightIndent(264);
		order.verify(printer).setLeftIndent(0);
		order.verify(printer).walkPaper(34);
		order.verify(printer).addString("PAGE\0\0\0\0\0\0");
		order.verify(printer).walkPaper(0);
		order.verify(printer).addString("X\0\0\0\0\0\0\0\0\0");
		order.verify(printer).setLeftIndent(0);
		order.verify(printer).setRightIndent(0);
		order.verify(printer).addString("L");
	}

	@Test
	public void pageAreaIsKeptInsideThePrintableLine() throws Exception {
		send("\u001b@\u001bL\u001bW\u002c\u0001\u0000\u0000\u00c8\u0000\u0018\u0000AB\u001b\u000c");
		InOrder order = inOrder(printer);
		order.verify(printer).setLeftIndent(360);
		order.verify(printer).setRightIndent(0);
		order.verify(printer).setLeftIndent(300);
		order.verify(printer).addString("AB\0\0\0\0\0");
		send("\u001b$\u0010\u0000\u001b\u000c\u001b\u000c");
		order.verify(printer, times(2)).setLeftIndent(316);
	}

	@Test
	public void barcodesOfEachType() throws Exception {
		Object[][] codes = { { "A012345678905", BarcodeFormat.UPC_A, "012345678905" },
				{ "B01234565", BarcodeFormat.UPC_E, "01234565" }, { "C5901234123457", BarcodeFormat.EAN_13, "5901234123457" },
				{ "D96385074", BarcodeFormat.EAN_8, "96385074" }, { "EABC-123", BarcodeFormat.CODE_39, "ABC-123" },
				{ "F1234567890", BarcodeFormat.ITF, "1234567890" }, { "GA40156B", BarcodeFormat.CODABAR, "40156" },
				{ "HCODE93", BarcodeFormat.CODE_93, "CODE93" }, { "I{BNo.{C\f\"", BarcodeFormat.CODE_128, "No.1234" } };
		send("\u001b@\u001dh\u0032\u001dw\u00ff");
		for (Object[] code : codes) {
			String data = (String) code[0];
			send("\u001dk" + data.charAt(0) + (char) (data.length() - 1) + data.substring(1));
			Bitmap bitmap = printedLogo(true);
			assertEquals("255x50", bitmap.getWidth() + "x" + bitmap.getHeight());
			assertEquals(code[2], decode(bitmap, (BarcodeFormat) code[1]).getText());
			clearInvocations(printer);
		}
		send("\u001dk\u00025901234123457\u0000Z\n");
		assertEquals("5901234123457", decode(printedLogo(true), BarcodeFormat.EAN_13).getText());
		verify(printer).addString("Z");
	}

	@Test
	public void hriIsPrintedAboveBelowOrBothInItsFont() throws Exception {
		send("\u001b@\u001dH\u0001\u001dkE\u0002AB\u001dH\u0002\u001df\u0001\u001dkE\u0002CD\u001dH\u0003\u001dkE\u0002EF");
		InOrder order = inOrder(printer);
		order.verify(printer).setTextSize(24);
		order.verify(printer).addString("AB");
		order.verify(printer).printLogo(any(Bitmap.class), eq(true));
		order.verify(printer).printLogo(any(Bitmap.class), eq(true));
		order.verify(printer).setTextSize(16);
		order.verify(printer).addString("CD");
		order.verify(printer).addString("EF");
		order.verify(printer).printLogo(any(Bitmap.class), eq(true));
		order.verify(printer).addString("EF");
		verify(printer, times(4)).addString(anyString());
	}

	@Test
	public void code128SetsAreReadIntoTheData() throws Exception {
		send("\u001b@\u001dH\u0002\u001dkI\u000c{AAB{C\u0001\u0017{BcD");
		send("\u001dkI\u0005PLAIN");
		verify(printer).addString("AB0123cD");
		verify(printer).addString("PLAIN");
	}

	@Test
	public void qrCodeIsStoredAndPrintedInItsSizeAndLevel() throws Exception {
		send("\u001b@\u001d(k\u0003\u00001C\u0004\u001d(k\u0003\u00001E3\u001d(k\u0008\u00001P0hello\u001d(k\u0003\u00001Q0");
		Bitmap bitmap = printedLogo(false);
		assertEquals(160, bitmap.getWidth());
		Result result = decode(bitmap, BarcodeFormat.QR_CODE);
		assertEquals("hello", result.getText());
		assertEquals("H", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
	}

	@Test
	public void qrLevelOutOfRangeIsIgnoredAndPrintWithNothingStoredPrintsNothing() throws Exception {
		send("\u001b@\u001d(k\u0003\u00001E1\u001d(k\u0003\u00001EH\u001d(k\u0005\u00001P0QR\u001d(k\u0003\u00001Q0");
		send("\u001d(k\u0003\u00001Q0");
		Result result = decode(printedLogo(false), BarcodeFormat.QR_CODE);
		assertEquals("M", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
	}

	@Test
	public void printDensityFromOneToTwelve() throws Exception {
		send("\u001b@\u001d(K\u0002\u00001\u000c\u001d(K\u0002\u00001\r\u001d(K\u0002\u00001\u0000");
		verify(printer).setGray(12);
		verify(printer, times(2)).setGray(anyInt());
	}

	@Test
	public void bitImageTurnsColumnsIntoRowsInEachMode() throws Exception {
		String[][] modes = { { "\u0000\u0002\u0000\u0080\u0001", "4x8 0,0 1,0 2,7 3,7" },
				{ "\u0001\u0002\u0000\u0080\u0001", "2x8 0,0 1,7" },
				{ " \u0001\u0000\u0080\u0000\u0001", "2x24 0,0 1,0 0,23 1,23" },
				{ "!\u0001\u0000\u0080\u0000\u0001", "1x24 0,0 0,23" } };
		send("\u001b@");
		for (String[] mode : modes) {
			send("\u001b*" + mode[0] + "\n");
			assertEquals(mode[1], printedDots(true));
			clearInvocations(printer);
		}
	}

	@Test
	public void rasterImageIsPrintedRowByRow() throws Exception {
		send("\u001b@\u001dv0\u0000\u0010\u0000\u0002\u0000\u0080\u0001\u0040\u0000");
		assertEquals("16x2 0,0 15,0 1,1", printedDots(false));
	}

	@Test
	public void imagesArePlacedByTheAlignment() throws Exception {
		send("\u001b@\u001ba\u0001\u001b*\u0001\u0002\u0000\u0080\u0001\n");
		assertEquals("186x8 184,0 185,7", printedDots(true));
		send("\u001ba\u0002\u001dv0\u0000\u0010\u0000\u0002\u0000\u0080\u0001\u0040\u0000");
		assertEquals("384x2 368,0 383,0 369,1", printedDots(false));
	}
}
