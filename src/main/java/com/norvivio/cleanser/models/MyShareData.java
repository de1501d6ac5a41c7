/*
 * Share statistics for a user, with every value held as a string, including img.
 */
package com.norvivio.cleanser.models;

public class MyShareData {
	public String city;
	public String total_clean_volume;
	public String pm25_ratio;
	public String volumn_ratio;
	public String inner_pm25_index;
	public String outer_pm25_index;
	public String img;
}
