package print;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiTool {

	/**
	 * The Wi-Fi connection's IPv4 address as dotted text, or "" when there is none.
	 */
	public static String getWifiIP(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0) {
			return "";
		}
		// The first octet sits in the low byte: 0x0100007F gives 127.0.0.1. The & 0xFF drops the
		// sign bits that >> carries.
		return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
	}
}
