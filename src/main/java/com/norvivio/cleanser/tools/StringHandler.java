package com.norvivio.cleanser.tools;

public class StringHandler {

	/** A mobile number: 11 digits starting with 1. */
	public static boolean testPhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}
}
