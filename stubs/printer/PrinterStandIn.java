/*
 * A plain stand-in for the printer, the device, which can't be had here. It knows nothing of the
 * commands: it listens on a loopback TCP port, keeps every byte it receives, and answers each data
 * it receives with the next reply queued on it, if any. On UDP port 3289 it answers
 * getval "printer_message" with its address on the first line.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrinterStandIn implements Closeable {
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();
	private final DatagramSocket search = new DatagramSocket(3289);
	private final Thread accepting;
	private final Thread answering;

	public PrinterStandIn() throws IOException {
		accepting = start(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					start(() -> talk(client));
				}
			} catch (IOException e) {
				// closed
			}
		});
		answering = start(() -> {
			try {
				byte[] buffer = new byte[1024];
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					search.receive(packet);
					if (new String(buffer, 0, packet.getLength()).equals("getval \"printer_message\"")) {
						byte[] reply = (getHost() + "\n").getBytes();
						search.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
	}

	public String getHost() {
		return server.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void queueReply(byte... reply) {
		replies.add(reply);
	}

	/** Every byte received so far, once at least count bytes have come or two seconds have passed. */
	public synchronized byte[] received(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (received.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return received.toByteArray();
	}

	/** Returns once both ports are free: a thread still blocked on a port keeps it open. */
	@Override
	public void close() throws IOException {
		server.close();
		search.close();
		try {
			accepting.join();
			answering.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void talk(Socket client) {
		try (Socket socket = client; InputStream in = socket.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				byte[] reply;
				synchronized (this) {
					received.write(buffer, 0, count);
					reply = replies.poll();
					notifyAll();
				}
				if (reply != null) {
					socket.getOutputStream().write(reply);
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	private static Thread start(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
