/*
 * Holds a user's profile, token, silence window and share data. toAddress projects the contact and
 * location fields into an Address, and getSettingsMap turns the set ones into string pairs.
 */
package com.norvivio.cleanser.models;

import java.util.HashMap;

/**
 * The strings default to "" so getSettingsMap can test length.
 */
public class User {
	public String name = "";
	public String token = "";
	public String mobile = "";
	public String nickname = "";
	public String address = "";
	/**
	 * The ids start at 0, not -1, so getSettingsMap includes them unless they are set to -1 first.
	 */
	public int provinceId;
	public String provinceName = "";
	public int cityId;
	public String cityName = "";
	public int silence = 0;
	public String start_time = "00:00";
	public String end_time = "00:00";
	public String user_id = "";

	public MyShareData myShareData;

	public User() {
	}

	/**
	 * Copies only the contact and location fields; token, nickname, silence, the times and share
	 * data are not carried over.
	 */
	public Address toAddress() {
		Address mAddress = new Address();
		mAddress.address = address;
		mAddress.cityName = cityName;
		mAddress.mobile = mobile;
		mAddress.name = name;
		mAddress.provinceId = provinceId;
		mAddress.provinceName = provinceName;
		mAddress.cityId = cityId;
		return mAddress;
	}

	@Override
	public String toString() {
		return "token:" + token + ",silence:" + silence;
	}

	/**
	 * Leaves out empty strings and ids of -1. For example, name "A" and cityId 5 with the rest
	 * empty gives {name=A, cityId=5}.
	 */
	public HashMap<String, String> getSettingsMap() {
		HashMap<String, String> ret = new HashMap<String, String>();
		if (name.length() > 0)
			ret.put("name", name);
		if (mobile.length() > 0)
			ret.put("mobile", mobile);
		if (address.length() > 0)
			ret.put("address", address);
		if (cityName.length() > 0)
			ret.put("cityName", cityName);
		if (cityId != -1)
			ret.put("cityId", String.valueOf(cityId));
		if (provinceName.length() > 0)
			ret.put("provinceName", provinceName);
		if (provinceId != -1)
			ret.put("provinceId", String.valueOf(provinceId));
		return ret;
	}
}
