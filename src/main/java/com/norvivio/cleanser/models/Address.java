/*
 * Holds a contact name, mobile number, street address, and city and province names with their ids.
 */
package com.norvivio.cleanser.models;

public class Address {
	public String name;
	public String mobile;
	public String address;
	public String cityName;
	public int cityId;
	public String provinceName;
	public int provinceId;
	
	public Address()
	{
		
	}
}
