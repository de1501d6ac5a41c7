// Stand-in for the RAK415 Wi-Fi module's scan library (a device library, not rebuilt).
// Scan(broadcastIp) sends the scan datagram SCAN_REQUEST to broadcastIp on the UDP port from the
// system property "rak415.port" (default 25000) and keeps, for about 1 s, one record per answer.
//
// Record format (RECORD_LENGTH = 43 bytes, one row of the returned byte[100][43]):
//   bytes  0..3   the module's IPv4 address, most significant byte first (192.168.7.1 -> C0 A8 07 01)
//   bytes  4..9   the module's MAC address, 6 bytes in order (60:C5:A8:00:00:01 -> 60 C5 A8 00 00 01)
//   bytes 10..42  the module's name, ASCII, zero-padded
// Rows after the last answer stay all zero (so their MAC reads 00:00:00:00:00:00).
package com.example.rak415_scan_config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class RAK415_Scan_Config {
	public static final int RECORD_LENGTH = 43;
	public static final byte[] SCAN_REQUEST = "RAK415_SCAN".getBytes();

	public static byte[][] Scan(String broadcastIp) {
		byte[][] records = new byte[100][RECORD_LENGTH];
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(SCAN_REQUEST, SCAN_REQUEST.length,
					InetAddress.getByName(broadcastIp), Integer.getInteger("rak415.port", 25000)));
			long end = System.currentTimeMillis() + 1000;
			int n = 0;
			while (n < records.length) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				socket.setSoTimeout((int) left);
				byte[] buf = new byte[RECORD_LENGTH];
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				if (answer.getLength() < 10) continue;
				System.arraycopy(buf, 0, records[n++], 0, answer.getLength());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) socket.close();
		}
		return records;
	}
}
