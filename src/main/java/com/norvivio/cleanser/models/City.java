/*
 * Holds one district row; toString prints the name with its id in brackets, e.g. name[12].
 */
package com.norvivio.cleanser.models;

import java.util.Locale;

public class City {
	public static String INIT_SQL="";
	public int id;
	public int level;
	public int parent_id;
	public String name;
	@Override
	public String toString() {
		return String.format(Locale.CHINA, "%s[%d]",name, id);
	}
}
