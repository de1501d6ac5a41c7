/*
 * Wraps a map of Cleaner objects keyed by string.
 */
package com.norvivio.cleanser.models;

import java.util.HashMap;

public class Cleaners {
	public HashMap<String,Cleaner> value;
}
