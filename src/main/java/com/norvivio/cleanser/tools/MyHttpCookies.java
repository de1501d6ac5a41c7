/*
 * Saves a cookie store as a JSON array of name, value, domain, path and expiry objects under one
 * preferences key, and rebuilds a new store from it on read. Each setuCookie replaces the whole
 * array. The header list is built on every call and is not read from preferences.
 */
package com.norvivio.cleanser.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What HttpClients keeps between requests, in shared preferences: the cookies, a proxy host and
 * the request headers.
 */
public class MyHttpCookies {
	private static final String SP_NAME = "http_cookies";
	private Context context;

	public MyHttpCookies(Context context) {
		this.context = context;
	}

	private SharedPreferences getSP() {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** The stored cookies, or null when none are stored. */
	public CookieStore getuCookie() {
		String json = getSP().getString("cookies", null);
		// Null means nothing was ever saved; a saved empty array gives an empty store instead.
		if (json == null)
			return null;
		BasicCookieStore store = new BasicCookieStore();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				BasicClientCookie c = new BasicClientCookie(o.getString("name"), o.optString("value"));
				c.setDomain(o.optString("domain", null));
				c.setPath(o.optString("path", null));
				// Expiry is in epoch milliseconds, as setuCookie writes it; a cookie saved without
				// one comes back with no expiry date.
				if (o.has("expiry"))
					c.setExpiryDate(new Date(o.getLong("expiry")));
				store.addCookie(c);
			}
		} catch (Exception e) {
			Log.d("my", "getuCookie " + e.getMessage());
		}
		return store;
	}

	public void setuCookie(CookieStore store) {
		JSONArray arr = new JSONArray();
		try {
			for (Cookie c : store.getCookies()) {
				JSONObject o = new JSONObject();
				o.put("name", c.getName());
				o.put("value", c.getValue());
				o.put("domain", c.getDomain());
				o.put("path", c.getPath());
				// A null expiry is left out rather than stored, which matches the has("expiry")
				// check on read.
				if (c.getExpiryDate() != null)
					o.put("expiry", c.getExpiryDate().getTime());
				arr.put(o);
			}
		} catch (Exception e) {
			Log.d("my", "setuCookie " + e.getMessage());
		}
		// This runs even after a failure inside the loop, so the saved array then holds only the
		// cookies gathered before it.
		getSP().edit().putString("cookies", arr.toString()).commit();
	}

	/** A stored proxy host; none by default. */
	public String getHttpProxyStr() {
		return getSP().getString("proxy", null);
	}

	public Header[] getHttpHeader() {
		// Accept is the only header, and each call returns a new array.
		return new Header[] { new BasicHeader("Accept", "application/json") };
	}
}
