/*
 * Sets the Robolectric Wi-Fi connection to the loopback address and discovers PrinterStandIn over
 * UDP. It then opens a WiFi port to the host found and sends a short receipt of text, barcode, QR
 * code and cut. Finally it prints, as hex, every byte the printer got.
 */
package print;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import printer.PrinterStandIn;

/** The library at work: finds the printer stand-in on a loopback "Wi-Fi" and prints a receipt on it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
	@Test
	public void printsAReceipt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Try-with-resources closes the printer even when a step throws, freeing UDP port 3289 for
		// later tests.
		try (PrinterStandIn printer = new PrinterStandIn()) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
			// PrinterStandIn listens on loopback, so the Wi-Fi address is set to it before the
			// search starts.
			shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
			BlockingQueue<String> found = new LinkedBlockingQueue<>();
			UDPConnection.getUdpIP(context, found::add);
			String address = found.poll(3, TimeUnit.SECONDS);
			System.out.println("Printer found at " + address);

			Print.PortOpen(context, "WiFi," + address + "," + printer.getPort());
			Print.PrintText("Corner Cafe\n", 1, 0, 8);
			Print.PrintText("Tea        2.50\nCake       3.00\n", 0, 0, 0);
			Print.PrintBarCode(Print.BC_CODE128, "{B0042");
			Print.PrintQRCode("https://example.com/r/0042");
			Print.CutPaper(Print.PARTIAL_CUT_FEED);
			Print.PortClose();
			// all that arrives within the stand-in's two seconds
			System.out.println("The printer received: " + Print.setByteToHex(printer.received(Integer.MAX_VALUE)));
		}
	}
}
