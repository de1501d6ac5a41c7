package com.peldavik;

/**
 * One module from a RAK415 scan: a 43-byte record whose bytes 0..3 are the IPv4 address (most
 * significant first) and 4..9 the MAC. An all-zero record gives Mac "00:00:00:00:00:00".
 */
public class RAKInfo {
	public String Ip;
	public String Mac;

	public RAKInfo(byte[] record) {
		Ip = (record[0] & 0xFF) + "." + (record[1] & 0xFF) + "." + (record[2] & 0xFF) + "."
				+ (record[3] & 0xFF);
		StringBuilder sb = new StringBuilder();
		for (int i = 4; i < 10; i++) {
			if (i > 4)
				sb.append(":");
			sb.append(String.format("%02X", record[i] & 0xFF));
		}
		Mac = sb.toString();
	}
}
