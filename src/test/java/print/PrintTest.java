/*
 * Robolectric tests that drive the static Print API against a PrinterStandIn on loopback TCP, and
 * check each call by the hex of the bytes the printer received. Each test opens a WiFi port to a
 * fresh PrinterStandIn and closes both afterwards. Reads are fed by replies queued on the printer,
 * which hands the next one to the next data it receives. A reply must therefore be queued before
 * the command meant to get it.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private PrinterStandIn printer;

	@Before
	public void connect() throws Exception {
		printer = new PrinterStandIn();
		// PortOpen reports success with 0; the host and ephemeral port come from the printer's
		// loopback server socket.
		assertEquals(0, Print.PortOpen(context, "WiFi," + printer.getHost() + "," + printer.getPort()));
	}

	@After
	public void disconnect() throws Exception {
		// The port closes first; the printer's close waits for its threads to leave both sockets,
		// which frees the fixed UDP port 3289 for the next test.
		Print.PortClose();
		printer.close();
	}

	/** Waits for the bytes that the printer is to have received, as hex. */
	private void assertReceived(String hex) throws Exception {
		// Hex of n bytes is 3n - 1 characters long, so "1B 40" (5) gives (5 + 1) / 3 = 2 bytes;
		// received returns every byte so far, so the hex must cover the whole test up to that
		// point.
		assertEquals(hex, Print.setByteToHex(printer.received((hex.length() + 1) / 3)));
	}

	/** 16 x 2 dots: the left half black, the right half white. */
	private static Bitmap halfBlack() {
		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int x = 0; x < 8; x++) {
			bitmap.setPixel(x, 0, Color.BLACK);
			bitmap.setPixel(x, 1, Color.BLACK);
		}
		return bitmap;
	}

	private String pngFile(Bitmap bitmap) throws Exception {
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void findsThePrinterOnTheWifiNetwork() throws Exception {
		BlockingQueue<String> found = new LinkedBlockingQueue<>();
		UDPConnection.getUdpIP(context, found::add);
		assertEquals(null, found.poll(500, TimeUnit.MILLISECONDS));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		UDPConnection.getUdpIP(context, found::add);
		assertEquals(printer.getHost(), found.poll(3, TimeUnit.SECONDS));
		// A plain Thread has no enclosing class, so this matches only thread classes declared in
		// UDPConnection; each must end within five seconds.
		for (Thread search : Thread.getAllStackTraces().keySet()) {
			if (search.getClass().getEnclosingClass() == UDPConnection.class) {
				search.join(5000);
				assertFalse(search.isAlive());
			}
		}
	}

	@Test
	public void connectsWritesAndDisconnects() throws Exception {
		assertTrue(Print.IsOpened());
		assertEquals(2, Print.WriteData(new byte[] {0x1B, 0x40}));
		assertReceived("1B 40");
		assertTrue(Print.PortClose());
		assertFalse(Print.IsOpened());
		assertEquals(-1, Print.WriteData(new byte[] {0x1B, 0x40}));
		assertEquals(-1, Print.Initialize());
	}

	@Test
	public void refusedConnectionAndUsbWithoutPermissionFail() throws Exception {
		// With the printer closed the connect is refused; Bluetooth and a USB device without
		// granted permission are expected to fail too.
		printer.close();
		assertEquals(-1, Print.PortOpen(context, "WiFi," + printer.getHost() + "," + printer.getPort()));
		assertEquals(-1, Print.PortOpen(context, "Bluetooth,00:11"));
		assertEquals(-1, Print.PortOpen(context, Shadow.newInstanceOf(UsbDevice.class)));
	}

	@Test
	public void printsTextWithItsLayout() throws Exception {
		Print.SetJustification(1);
		Print.SelectCharacterFont((byte) 1);
		Print.SetCharacterSize(0x11);
		Print.SetTextLineSpace((byte) 30);
		Print.SetDefaultTextLineSpace();
		Print.SetLeftMargin(300);
		Print.SetCharacterSet((byte) 15);
		Print.setCodePage(16);
		// LanguageEncode is static, so it is reset after é (UTF-8 C3 A9); 中 then goes out as its
		// GBK bytes D6 D0.
		Print.LanguageEncode = "UTF-8";
		Print.PrintText("é");
		Print.LanguageEncode = "";
		Print.PrintText("中", 2, 0, 8);
		// Values go low byte first, so margin 300 = 0x012C is 2C 01; PrintText with 2, 0, 8 puts
		// 1B 61 02 1B 4D 00 1B 21 08 before its text.
		assertReceived("1B 61 01 1B 4D 01 1D 21 11 1B 33 1E 1B 32 1D 4C 2C 01 1B 52 0F 1B 74 10 C3 A9 "
				+ "1B 61 02 1B 4D 00 1B 21 08 D6 D0");
	}

	@Test
	public void feedsPaperAndLabels() throws Exception {
		Print.PrintAndLineFeed();
		Print.PrintAndFeed(5);
		Print.PrintAndReverseFeed(6);
		Print.PrintAndFeedNLine((byte) 3);
		Print.PrintAndReverseFeedNLine(2);
		assertEquals(1, Print.GotoNextLabel());
		assertReceived("0A 1B 4A 05 1B 4B 06 1B 64 03 1B 65 02 1D 0C");
	}

	@Test
	public void printsBarcodesQrCodesAndPdf417() throws Exception {
		Print.PrintBarCode(Print.BC_CODE39, "AB1");
		Print.PrintBarCode(Print.BC_EAN8, "12", 2, 80, 2, 1);
		Print.PrintQRCode("hi");
		Print.PrintQRCode("ok", 4, 3, 1);
		assertEquals(1, Print.PrintPDF417("p", (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 48, (byte) 1, (byte) 0));
		// QR and PDF417 length fields are the data length plus 3, low byte first: "hi" gives 05 00
		// and "p" gives 04 00; the other QR call sends version, level and module, then length 02
		// 00.
		assertReceived("1D 6B 45 03 41 42 31 1D 77 02 1D 68 50 1D 48 02 1D 66 01 1D 6B 44 02 31 32 "
				+ "1D 28 6B 05 00 31 50 30 68 69 1D 28 6B 03 00 31 51 30 1B 5A 03 01 04 02 00 6F 6B "
				+ "1D 28 6B 03 00 30 41 02 1D 28 6B 03 00 30 42 03 1D 28 6B 03 00 30 43 04 1D 28 6B 03 00 30 44 05 "
				+ "1D 28 6B 04 00 30 45 30 01 1D 28 6B 03 00 30 46 00 1D 28 6B 04 00 30 50 30 70 1D 28 6B 03 00 30 51 30");
	}

	@Test
	public void printsImages() throws Exception {
		// At 8 dots wide, the 16 x 2 image scales to 8 x 1 (2 x 8 / 16 = 1 row) with four black
		// dots, giving F0.
		assertEquals(1, Print.PrintBitmap(halfBlack(), 0, 16));
		assertEquals(1, Print.PrintImage(pngFile(halfBlack()), (byte) 1, (byte) 0, 8));
		assertReceived("1D 76 30 00 02 00 02 00 FF 00 FF 00 1D 76 30 01 01 00 01 00 F0");
		assertEquals(-1, Print.PrintImage(new File(folder.getRoot(), "missing.png").getPath(), (byte) 0, (byte) 0, 8));

		assertEquals(1, Print.PrintBitmapLZO(halfBlack(), 3, 16));
		// After the 21 bytes above come an 8-byte header, a four-byte size (low byte first) at 29
		// to 32, and the LZO data from 33; the first wait reads the size's low byte, so this
		// assumes a size below 256.
		byte[] sent = printer.received(33 + printer.received(33)[29]);
		assertEquals("1D 76 31 03 02 00 02 00", Print.setByteToHex(Arrays.copyOfRange(sent, 21, 29)));
		byte[] unpacked = new byte[64];
		lzo_uintp size = new lzo_uintp(unpacked.length);
		LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null)
				.decompress(sent, 33, sent.length - 33, unpacked, 0, size);
		assertEquals("FF 00 FF 00", Print.setByteToHex(Arrays.copyOf(unpacked, size.value)));
	}

	@Test
	public void cutsPaperOpensTheDrawerAndBeeps() throws Exception {
		Print.CutPaper(Print.FULL_CUT);
		Print.CutPaper(Print.PARTIAL_CUT_FEED);
		Print.CutPaper(Print.FULL_CUT_FEED, 10);
		Print.OpenCashdrawer(50);
		assertEquals(1, Print.BeepBuzzer((byte) 2, (byte) 3, (byte) 4));
		// Cuts with a feed carry a second byte, 00 by default or 0A for 10; the drawer time 50 =
		// 0x32 is sent twice.
		assertReceived("1D 56 00 1D 56 42 00 1D 56 41 0A 1B 70 00 32 32 1B 28 41 04 00 30 02 03 04");
	}

	@Test
	public void setsThePrinterUp() throws Exception {
		Print.Initialize();
		Print.SetPrintDensity((byte) 7);
		Print.SetPrintSpeed((byte) 3);
		assertEquals(1, Print.setPrintResolution(203, 300));
		assertReceived("1B 40 1D 28 4B 02 00 31 07 1D 28 4B 02 00 32 03 1D 28 4B 05 00 33 CB 00 2C 01");
	}

	@Test
	public void readsThePrinterStatus() throws Exception {
		// Each reply is queued right before its query so that the query, not an earlier command,
		// receives it.
		printer.queueReply((byte) 0x12);
		assertEquals("12", Print.setByteToHex(Print.GetRealTimeStatus((byte) 1)));
		printer.queueReply((byte) 0x00);
		assertEquals("00", Print.setByteToHex(Print.GetTransmitStatus(1)));
		printer.queueReply((byte) 0x41, (byte) 0x42);
		byte[] answer = new byte[2];
		assertEquals(1, Print.CapturePrinterFunction(0x31, new int[] {5, 6}, answer, new int[1]));
		assertEquals("AB", new String(answer));
		assertReceived("10 04 01 1D 72 01 1D 6F 31 05 06");
	}

	@Test
	public void composesAPageInPageMode() throws Exception {
		Print.SelectPageMode();
		Print.SetPageModePrintArea(0, 10, 384, 300);
		Print.SetPageModePrintDirection(1);
		Print.SetPageModeAbsolutePosition(260, 2);
		Print.PrintPageRectangle(1, 2, 3, 4, 5);
		Print.PrintPageLine(1, 2, 300, 4, 2);
		Print.PrintDataInPageMode();
		Print.ClearPageModePrintAreaData();
		assertEquals(1, Print.PrintAndReturnStandardMode());
		// 384 = 0x0180 gives 80 01; position 260 = 0x0104 gives 04 01, with the vertical 2 under
		// its own 1D 24.
		assertReceived("1B 4C 1B 57 00 00 0A 00 80 01 2C 01 1B 54 01 1B 24 04 01 1D 24 02 00 "
				+ "1D 28 51 0A 00 31 01 00 02 00 03 00 04 00 05 1D 28 51 0A 00 30 01 00 02 00 2C 01 04 00 02 "
				+ "1B 0C 18 0C");
	}

	@Test
	public void sendsAndReadsRawData() throws Exception {
		// The reply is queued before the write it answers; the later 50 ms read finds nothing
		// queued and is expected to be empty.
		printer.queueReply((byte) 0x55);
		Print.WriteData(new byte[] {0x10, 0x04, 0x02});
		assertEquals("55", Print.setByteToHex(Print.ReadData(1000)));
		assertEquals(0, Print.ReadData(50).length);
		File file = folder.newFile();
		Files.write(file.toPath(), new byte[] {1, 2, (byte) 0xFE});
		assertTrue(Print.PrintBinaryFile(file.getPath()));
		assertFalse(Print.PrintBinaryFile(new File(folder.getRoot(), "missing").getPath()));
		assertReceived("10 04 02 01 02 FE");
	}

	@Test
	public void keepsImagesInThePrinterMemory() throws Exception {
		List<Message> progress = new ArrayList<>();
		// Copies are kept because the looper recycles each message after dispatch; idle runs the
		// paused main looper so the messages arrive before the checks.
		Handler handler = new Handler(Looper.getMainLooper(), message -> progress.add(Message.obtain(message)));
		assertEquals(1, Print.DefineNVImage(new String[] {pngFile(halfBlack())}, handler));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, progress.size());
		assertEquals("01", progress.get(0).obj);
		Print.PrintNVImage("01", 1);
		Print.DeleteSpecifiedNVImage("01");
		Print.DeleteAllNVImage();
		assertReceived("1D 28 4C 0F 00 30 43 30 30 31 01 10 00 02 00 31 FF 00 FF 00 "
				+ "1B 61 01 1D 28 4C 06 00 30 45 30 31 01 01 1D 28 4C 04 00 30 42 30 31 1D 28 4C 05 00 30 41 43 4C 52");

		// The reply's first three bytes are expected to be skipped as a header, and the rest, up
		// to the NUL, split into the keys 01 and AB.
		printer.queueReply("7r@01AB\0".getBytes());
		List<byte[]> keys = new ArrayList<>();
		assertEquals(1, Print.RefreshImageList(keys));
		assertEquals(2, keys.size());
		assertEquals("AB", new String(keys.get(1)));
		// Here a two-byte header leaves 8192; with no reply queued, the remaining-capacity query
		// is expected to fail.
		printer.queueReply("708192\0".getBytes());
		int[] capacity = new int[1];
		assertEquals(1, Print.QueryNVStoreCapacity(capacity));
		assertEquals(8192, capacity[0]);
		assertEquals(-1, Print.QueryNVStoreRemainingCapacity(capacity));
	}

	@Test
	public void readsAMagneticCard() throws Exception {
		BlockingQueue<Object> results = new LinkedBlockingQueue<>();
		Print.CardReader reader = new Print.CardReader() {
			public void Succeed(byte[] cardData) {
				results.add(new String(cardData));
			}

			public void Failure(int errorCode) {
				results.add(errorCode);
			}
		};
		// The first call sends 1C 53 01 and delivers nothing, and the null-reader call sends
		// nothing; queuing the reply after both keeps either from taking it.
		Print.setTrackCardReaderMode(0, reader, 100);
		Print.setTrackCardReaderMode(1, null, 100);
		printer.queueReply("123".getBytes());
		// Mode 1 sends 1C 53 07 and the queued 123 comes through Succeed; mode 4 below sends 1C 53
		// 00 and is expected to end in Failure with code 2.
		Print.setTrackCardReaderMode(1, reader, 2000);
		assertEquals("123", results.poll(3, TimeUnit.SECONDS));
		Print.setTrackCardReaderMode(4, reader, 100);
		assertEquals(2, results.poll(3, TimeUnit.SECONDS));
		assertReceived("1C 53 01 1C 53 07 1C 53 00");
	}

	@Test
	public void switchesKhmerMode() throws Exception {
		String command = "\u001B\u001C& V1 ";
		assertEquals(1, Print.setKhmerSwitch(true));
		String sent = command + "setval \"khmer_mode\" \"1\"\r\n";
		assertEquals(sent, new String(printer.received(sent.length())));
		// A two-byte answer 1 0 reads as on and 0 0 as off; a single byte is expected to give -1.
		printer.queueReply((byte) 1, (byte) 0);
		assertEquals(1, Print.getKhemrSwitch());
		printer.queueReply((byte) 0, (byte) 0);
		assertEquals(0, Print.getKhemrSwitch());
		printer.queueReply((byte) 1);
		assertEquals(-1, Print.getKhemrSwitch());
		Print.setKhemrOrder();
		Print.setKhemrEnd();
		String query = command + "getval \"khmer_mode\"\r\n";
		sent += query + query + query + command + "setval \"khmer_order\" \"1\"\r\n"
				+ command + "setval \"khmer_order\" \"0\"\r\n";
		assertEquals(sent, new String(printer.received(sent.length())));
	}
}
