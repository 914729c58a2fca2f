/*
 * Finds printers on the local Wi-Fi network. It sends one UDP broadcast query to port 3289 on a
 * background thread, then passes the first line of each reply to a listener. Replies are collected
 * until 3 seconds pass with none, and that timeout or any other error ends the thread with only a
 * log line.
 */
package print;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPConnection {

    /**
     * Returns at once; the listener is called on the worker thread, once for each reply, and not
     * at all when no Wi-Fi address is found.
     */
    public static void getUdpIP(Context context, setOnLister listener) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                //创建一个数据包socket对象
                try (DatagramSocket socket = new DatagramSocket()) {
                    //UDP协议发送指定端口
                    String data = "getval \"printer_message\"";
                    // The timeout applies to each receive call, so every reply restarts the 3
                    // second wait.
                    socket.setSoTimeout(3000);
                    String wifiIP = WifiTool.getWifiIP(context);
                    if (!TextUtils.isEmpty(wifiIP)) {
                        //获取到当前的局域网网段信息
                        String broadcastIP = wifiIP.substring(0, wifiIP.lastIndexOf(".") + 1) + "255";
                        InetAddress address = InetAddress.getByName(broadcastIP);
                        byte[] data1 = data.getBytes();
                        //数据包对象
                        socket.send(new DatagramPacket(data1, data1.length, address, 3289));
                        // There is no exit condition; the loop stops only when receive throws,
                        // usually because the timeout ran out, and the resource block then closes
                        // the socket.
                        while (true) {
                            byte[] buf = new byte[1024];
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            socket.receive(packet);
                            // getOffset and getLength limit the string to the bytes actually
                            // received, not the whole 1024-byte buffer.
                            String result = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            if (!TextUtils.isEmpty(result)) {
                                Log.d("TAG", "result:" + result);
                                // Only the part before the first newline is reported, after
                                // trimming: "abc \nxyz" gives "abc".
                                String[] split = result.split("\n");
                                if (split.length > 0)
                                    //回调ip给当前调用方
                                    listener.getData(split[0].trim());

                            }
                        }
                    }
                } catch (Exception e) {
                    // The timeout that ends discovery lands here too, so a normal finish is logged
                    // in the same way as an error.
                    Log.d("TAG", "Exception: " + e.getMessage().toString());
                }
            }
        }.start();
    }

    //自定义接口，回调获取到的ip
    public interface setOnLister {
        void getData(String ip);
    }
}
