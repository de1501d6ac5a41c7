package com.norvivio.cleanser.utils;

public class StringUtils {

	/** True when s holds something other than white space. */
	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}
}
