/*
 * A purifier's filter entry: its id, name and remaining life, kept as text.
 */
package com.norvivio.cleanser.models;

public class CleanerFilter
{
	public int id;
	public String name;
	public String surplus_life;
}
