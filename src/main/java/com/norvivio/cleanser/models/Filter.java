/*
 * A named filter whose remaining life is an int, unlike CleanerFilter's text.
 */
package com.norvivio.cleanser.models;

public class Filter {
	public String name;
	public int surplus_life;
}
