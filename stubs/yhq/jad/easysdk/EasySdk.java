// Stand-in for the purifier's Wi-Fi pairing SDK EasySdk (a device, not rebuilt): Start opens a UDP
// socket on 127.0.0.1, port from the system property "easysdk.port" (default 18266); whatever
// plays the device sends its answer there (a 6-byte MAC, or the 42-byte answer with IPv4 at bytes
// 32..35 and the MAC at 36..41). chek_data() returns one received datagram, or null when none came
// within a short wait; Stop() closes the socket. The Wi-Fi password is not sent anywhere.
package yhq.jad.easysdk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class EasySdk {
	private DatagramSocket socket;

	public void Start(byte[] psk, int len) {
		Stop();
		try {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
					Integer.getInteger("easysdk.port", 18266)));
			socket.setSoTimeout(20);
		} catch (Exception e) {
			e.printStackTrace();
			Stop();
		}
	}

	public byte[] chek_data() {
		DatagramSocket s = socket;
		if (s == null) return null;
		byte[] buf = new byte[256];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			s.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return Arrays.copyOf(buf, packet.getLength());
	}

	public void Stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
