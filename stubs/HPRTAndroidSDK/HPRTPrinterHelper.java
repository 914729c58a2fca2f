/*
 * Working replacement of the printer SDK's HPRTPrinterHelper, which can't be had: only the members
 * that print.Print calls. Each command builds its ESC/POS bytes from its parameters and writes them
 * to the open port (TCP for "WiFi,<host>,<port>", or a USB device's bulk endpoints); it returns 1
 * for success and -1 for failure. PortOpen returns 0 when the port is open.
 */
package HPRTAndroidSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class HPRTPrinterHelper {
	public static String LanguageEncode = "";

	private static final int TIMEOUT = 2000;
	private static Context context;
	private static Socket socket;
	private static UsbDeviceConnection usbConnection;
	private static UsbEndpoint usbOut;
	private static UsbEndpoint usbIn;

	public HPRTPrinterHelper(Context context, String printerName) {
		HPRTPrinterHelper.context = context;
	}

	public static int PortOpen(String portSetting) {
		String[] parts = portSetting.split(",");
		if (parts.length != 3 || !parts[0].equalsIgnoreCase("WiFi")) {
			return -1;
		}
		try {
			Socket opened = new Socket();
			opened.connect(new InetSocketAddress(parts[1], Integer.parseInt(parts[2])), TIMEOUT);
			socket = opened;
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			return -1;
		}
	}

	public static int PortOpen(UsbDevice device) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (!manager.hasPermission(device) || device.getInterfaceCount() == 0) {
			return -1;
		}
		UsbInterface usbInterface = device.getInterface(0);
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			return -1;
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					usbOut = endpoint;
				} else {
					usbIn = endpoint;
				}
			}
		}
		usbConnection = connection;
		return 0;
	}

	public static boolean PortClose() throws IOException {
		if (socket != null) {
			socket.close();
		}
		if (usbConnection != null) {
			usbConnection.close();
		}
		socket = null;
		usbConnection = null;
		return true;
	}

	public static boolean IsOpened() {
		return socket != null || usbConnection != null;
	}

	public static int WriteData(byte[] data) {
		try {
			if (socket != null) {
				socket.getOutputStream().write(data);
				return data.length;
			}
			if (usbConnection != null) {
				return Math.max(usbConnection.bulkTransfer(usbOut, data, data.length, TIMEOUT), -1);
			}
		} catch (IOException e) {
			// the write failed
		}
		return -1;
	}

	public static byte[] ReadData(int timeout) {
		byte[] buffer = new byte[1024];
		int count = 0;
		try {
			if (socket != null) {
				socket.setSoTimeout(Math.max(timeout, 1));
				count = socket.getInputStream().read(buffer);
			} else if (usbConnection != null && usbIn != null) {
				count = usbConnection.bulkTransfer(usbIn, buffer, buffer.length, timeout);
			}
		} catch (IOException e) {
			// nothing arrived in time
		}
		return Arrays.copyOf(buffer, Math.max(count, 0));
	}

	public static int Initialize() {
		return command(0x1B, 0x40);
	}

	public static int PrintAndLineFeed() {
		return command(0x0A);
	}

	public static int PrintAndFeed(int n) {
		return command(0x1B, 0x4A, n);
	}

	public static int PrintAndReverseFeed(int n) {
		return command(0x1B, 0x4B, n);
	}

	public static int PrintAndFeedNLine(byte n) {
		return command(0x1B, 0x64, n);
	}

	public static int PrintAndReverseFeedNLine(int n) {
		return command(0x1B, 0x65, n);
	}

	public static int SetDefaultTextLineSpace() {
		return command(0x1B, 0x32);
	}

	public static int SetTextLineSpace(byte n) {
		return command(0x1B, 0x33, n);
	}

	public static int SelectCharacterFont(byte n) {
		return command(0x1B, 0x4D, n);
	}

	public static int SetCharacterSet(byte n) {
		return command(0x1B, 0x52, n);
	}

	public static int setCodePage(int n) {
		return command(0x1B, 0x74, n);
	}

	public static int SetJustification(int n) {
		return command(0x1B, 0x61, n);
	}

	public static int SetCharacterSize(byte n) {
		return command(0x1D, 0x21, n);
	}

	public static int SetLeftMargin(int n) {
		return command(0x1D, 0x4C, n, n >> 8);
	}

	public static int PrintText(String text) throws UnsupportedEncodingException {
		return send(encode(text));
	}

	public static int PrintText(String text, int alignment, int font, int fontStyle)
			throws UnsupportedEncodingException {
		return send(bytes(0x1B, 0x61, alignment, 0x1B, 0x4D, font, 0x1B, 0x21, fontStyle), encode(text));
	}

	public static byte[] GetRealTimeStatus(byte n) {
		return ask(bytes(0x10, 0x04, n));
	}

	public static byte[] GetTransmitStatus(int n) {
		return ask(bytes(0x1D, 0x72, n));
	}

	public static int SetPrintDensity(byte n) {
		return command(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, n);
	}

	public static int SetPrintSpeed(byte n) {
		return command(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x32, n);
	}

	/** Vendor-style GS ( K function 33: the horizontal and vertical resolution, two bytes each. */
	public static int setPrintResolution(int x, int y) {
		return command(0x1D, 0x28, 0x4B, 0x05, 0x00, 0x33, x, x >> 8, y, y >> 8);
	}

	public static int CutPaper(int m) {
		return m == 65 || m == 66 ? command(0x1D, 0x56, m, 0) : command(0x1D, 0x56, m);
	}

	public static int CutPaper(int m, int n) {
		return command(0x1D, 0x56, m, n);
	}

	public static int OpenCashdrawer(int time) {
		return command(0x1B, 0x70, 0x00, time, time);
	}

	/** Vendor-style beeper, ESC ( A: count, on time, off time. */
	public static int BeepBuzzer(byte count, byte timeOn, byte timeOff) {
		return command(0x1B, 0x28, 0x41, 0x04, 0x00, 0x30, count, timeOn, timeOff);
	}

	public static int PrintBarCode(int type, String data) {
		return send(barcode(type, data));
	}

	public static int PrintBarCode(int type, String data, int width, int height, int textPosition, int textFont) {
		return send(bytes(0x1D, 0x77, width, 0x1D, 0x68, height, 0x1D, 0x48, textPosition, 0x1D, 0x66, textFont),
				barcode(type, data));
	}

	public static int PrintQRCode(String code) throws UnsupportedEncodingException {
		byte[] data = encode(code);
		return send(bytes(0x1D, 0x28, 0x6B, data.length + 3, data.length + 3 >> 8, 0x31, 0x50, 0x30), data,
				bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30));
	}

	public static int PrintQRCode(String code, int module, int version, int errorLevel)
			throws UnsupportedEncodingException {
		byte[] data = encode(code);
		return send(bytes(0x1B, 0x5A, version, errorLevel, module, data.length, data.length >> 8), data);
	}

	public static int PrintPDF417(String code, byte columns, byte rows, byte moduleWidth, byte rowHeight,
			byte errorMode, byte errorLevel, byte options) throws UnsupportedEncodingException {
		byte[] data = encode(code);
		return send(bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, columns,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, rows,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, moduleWidth,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, rowHeight,
				0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, errorMode, errorLevel,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, options,
				0x1D, 0x28, 0x6B, data.length + 3, data.length + 3 >> 8, 0x30, 0x50, 0x30), data,
				bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30));
	}

	public static int PrintImage(String imageFile, byte type, byte mode, int width) {
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
		return bitmap == null ? -1 : PrintBitmap(bitmap, type, mode, width);
	}

	public static int PrintBitmap(Bitmap bitmap, byte type, byte mode, int width) {
		byte[] raster = raster(bitmap, width);
		int rowBytes = (width + 7) / 8, height = raster.length / rowBytes;
		return send(bytes(0x1D, 0x76, 0x30, type, rowBytes, rowBytes >> 8, height, height >> 8), raster);
	}

	/** Vendor-style GS v 1: the GS v 0 header, the compressed size in four bytes (low first), the LZO1X raster. */
	public static int PrintBitmapLZO(Bitmap bitmap, int mode, int width) {
		byte[] raster = raster(bitmap, width);
		int rowBytes = (width + 7) / 8, height = raster.length / rowBytes;
		LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
		byte[] packed = new byte[raster.length + compressor.getCompressionOverhead(raster.length)];
		lzo_uintp size = new lzo_uintp();
		compressor.compress(raster, 0, raster.length, packed, 0, size);
		return send(bytes(0x1D, 0x76, 0x31, mode, rowBytes, rowBytes >> 8, height, height >> 8,
				size.value, size.value >> 8, size.value >> 16, size.value >> 24), Arrays.copyOf(packed, size.value));
	}

	public static int GotoNextLabel() {
		return command(0x1D, 0x0C);
	}

	public static int SelectPageMode() {
		return command(0x1B, 0x4C);
	}

	public static int SetPageModePrintArea(int x, int y, int width, int height) {
		return command(0x1B, 0x57, x, x >> 8, y, y >> 8, width, width >> 8, height, height >> 8);
	}

	public static int SetPageModePrintDirection(int n) {
		return command(0x1B, 0x54, n);
	}

	public static int SetPageModeAbsolutePosition(int x, int y) {
		return command(0x1B, 0x24, x, x >> 8, 0x1D, 0x24, y, y >> 8);
	}

	/** Vendor-style GS ( Q function 31: a rectangle's corner, width, height and line type. */
	public static int PrintPageRectangle(int x, int y, int width, int height, int type) {
		return command(0x1D, 0x28, 0x51, 0x0A, 0x00, 0x31, x, x >> 8, y, y >> 8, width, width >> 8, height, height >> 8, type);
	}

	/** Vendor-style GS ( Q function 30: a line's two ends and its width. */
	public static int PrintPageLine(int x1, int y1, int x2, int y2, int width) {
		return command(0x1D, 0x28, 0x51, 0x0A, 0x00, 0x30, x1, x1 >> 8, y1, y1 >> 8, x2, x2 >> 8, y2, y2 >> 8, width);
	}

	public static int PrintDataInPageMode() {
		return command(0x1B, 0x0C);
	}

	public static int ClearPageModePrintAreaData() {
		return command(0x18);
	}

	public static int PrintAndReturnStandardMode() {
		return command(0x0C);
	}

	/** The answer to GS ( L function 40: a header of three bytes, two-character keys, NUL. */
	public static int RefreshImageList(List<byte[]> keys) {
		String answer = answerText(bytes(0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x40, 0x4B, 0x43), 3);
		if (answer == null) {
			return -1;
		}
		for (int i = 0; i + 1 < answer.length(); i += 2) {
			keys.add(answer.substring(i, i + 2).getBytes(StandardCharsets.US_ASCII));
		}
		return 1;
	}

	public static int QueryNVStoreCapacity(int[] imageInfo) {
		return askNumber(imageInfo, 0x30);
	}

	public static int QueryNVStoreRemainingCapacity(int[] remainingInfo) {
		return askNumber(remainingInfo, 0x33);
	}

	/** Defines each image under the key "01", "02", ... and tells the handler (what: images done, obj: the key). */
	public static int DefineNVImage(String[] images, Handler handler) {
		for (int i = 0; i < images.length; i++) {
			Bitmap bitmap = BitmapFactory.decodeFile(images[i]);
			if (bitmap == null) {
				return -1;
			}
			String key = String.format("%02d", i + 1);
			int width = bitmap.getWidth(), height = bitmap.getHeight(), size = (width + 7) / 8 * height + 11;
			if (send(bytes(0x1D, 0x28, 0x4C, size, size >> 8, 0x30, 0x43, 0x30, key.charAt(0), key.charAt(1), 0x01,
					width, width >> 8, height, height >> 8, 0x31), raster(bitmap, width)) == -1) {
				return -1;
			}
			handler.sendMessage(handler.obtainMessage(i + 1, key));
		}
		return 1;
	}

	public static int PrintNVImage(String key, int align) {
		return command(0x1B, 0x61, align, 0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45, key.charAt(0), key.charAt(1), 0x01, 0x01);
	}

	public static int DeleteSpecifiedNVImage(String key) {
		return command(0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x42, key.charAt(0), key.charAt(1));
	}

	public static int DeleteAllNVImage() {
		return command(0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4C, 0x52);
	}

	public static boolean PrintBinaryFile(String fileName) {
		try {
			return WriteData(Files.readAllBytes(Paths.get(fileName))) != -1;
		} catch (IOException e) {
			return false;
		}
	}

	public static int CapturePrinterFunction(int functionCode, int[] parameters, byte[] returnValue, int[] nType) {
		byte[] answer = ask(join(bytes(0x1D, 0x6F, functionCode), bytes(parameters)));
		System.arraycopy(answer, 0, returnValue, 0, Math.min(answer.length, returnValue.length));
		return answer.length == 0 ? -1 : 1;
	}

	// Vendor-style card reader mode, FS S m: m is a bit mask of the tracks to read, 0 cancels.
	public static int Set1TrackCardReaderMode() {
		return command(0x1C, 0x53, 0x01);
	}

	public static int Set2TrackCardReaderMode() {
		return command(0x1C, 0x53, 0x02);
	}

	public static int Set3TrackCardReaderMode() {
		return command(0x1C, 0x53, 0x04);
	}

	public static int Set12TrackCardReaderMode() {
		return command(0x1C, 0x53, 0x03);
	}

	public static int Set123TrackCardReaderMode() {
		return command(0x1C, 0x53, 0x07);
	}

	public static int CancelTrackCardReaderMode() {
		return command(0x1C, 0x53, 0x00);
	}

	public static String bytetohex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static byte[] encode(String text) throws UnsupportedEncodingException {
		return text.getBytes(LanguageEncode.isEmpty() ? "GBK" : LanguageEncode);
	}

	private static byte[] barcode(int type, String data) {
		byte[] code = data.getBytes(StandardCharsets.US_ASCII);
		return join(bytes(0x1D, 0x6B, type, code.length), code);
	}

	/** 1 bit a dot, rows of whole bytes, most significant bit first; a dark dot (luminance < 128) is 1. */
	private static byte[] raster(Bitmap bitmap, int width) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width,
				Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), false);
		int rowBytes = (width + 7) / 8;
		byte[] raster = new byte[rowBytes * scaled.getHeight()];
		for (int y = 0; y < scaled.getHeight(); y++) {
			for (int x = 0; x < width; x++) {
				int color = scaled.getPixel(x, y);
				if (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000) {
					raster[y * rowBytes + x / 8] |= 0x80 >> x % 8;
				}
			}
		}
		return raster;
	}

	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	private static int command(int... values) {
		return send(bytes(values));
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private static int send(byte[]... parts) {
		return WriteData(join(parts)) == -1 ? -1 : 1;
	}

	private static byte[] ask(byte[] command) {
		return WriteData(command) == -1 ? new byte[0] : ReadData(TIMEOUT);
	}

	private static String answerText(byte[] command, int headerLength) {
		byte[] answer = ask(command);
		int end = headerLength;
		while (end < answer.length && answer[end] != 0) {
			end++;
		}
		return answer.length <= headerLength ? null : new String(answer, headerLength, end - headerLength,
				StandardCharsets.US_ASCII);
	}

	/** The answer to GS ( L function 30 or 33: a header of two bytes, the number in decimal, NUL. */
	private static int askNumber(int[] info, int function) {
		String answer = answerText(bytes(0x1D, 0x28, 0x4C, 0x02, 0x00, 0x30, function), 2);
		try {
			info[0] = Integer.parseInt(answer);
			return 1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
