/*
 * Holds a purifier's identity, its current and latest version and its filters; the list starts
 * empty, not null.
 */
package com.norvivio.cleanser.models;

import java.util.ArrayList;

public class CleanerDetail
{
	public String id;
	public String name;
	public String qrcode;
	public String version;
	public String latestVersion;
	public int update;
	public ArrayList<CleanerFilter> filters;

	public CleanerDetail()
	{
		filters = new ArrayList<CleanerFilter>();
	}
}
