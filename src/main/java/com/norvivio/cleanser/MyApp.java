package com.norvivio.cleanser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.Cleaners;
import com.norvivio.cleanser.models.User;
import com.norvivio.cleanser.tools.HttpClients;
import com.norvivio.cleanser.utils.DeviceUtils;
import com.norvivio.cleanser.utils.ToastUtils;
import com.norvivio.cleanser.xutilsrequest.OnResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The application: the logged-in user, the cleaner list, the cloud address and the calls that go
 * through tools.HttpClients (cleaner list, cleaner state, version check).
 */
public class MyApp extends Application {
	private static final String SP_NAME = "cleanser";

	public static MyApp instance;
	/** Ends with "/"; set from R.string.url_root in onCreate, tests may overwrite it. */
	public static String url_root;
	public static User my_self = new User();
	public static HashMap<String, Cleaner> cleaners = new HashMap<String, Cleaner>();
	public static boolean hasNetwork = false;
	/** Text of the last failed cloud call. */
	public static String responseInfo = "";
	public static int pagerIdx = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		url_root = getString(R.string.url_root);
		checkNetwork();
	}

	public void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		hasNetwork = info != null && info.isConnected();
		Log.d("my", "hasNetwork=" + hasNetwork);
	}

	/**
	 * GETs url_root + path through HttpClients and returns the answer's "value" as JSON text, or
	 * null with responseInfo set. Answers are {"status":..,"msg":..,"value":..}; HttpClients gives
	 * back other text for a failed request, which becomes responseInfo as it is.
	 */
	private String getValue(String path, List<NameValuePair> params) {
		String res = new HttpClients(this).doGet(url_root + path, params);
		try {
			JSONObject jobj = new JSONObject(res);
			Object value = jobj.opt("value");
			if (value == null || value == JSONObject.NULL) {
				responseInfo = jobj.optString("msg");
				return null;
			}
			return value.toString();
		} catch (Exception e) {
			Log.d("my", "getValue " + path + ": " + res);
			responseInfo = res;
			return null;
		}
	}

	public Cleaners getCleaners() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", my_self.token));
		String value = getValue("cleaner/index", params);
		if (value == null)
			return null;
		try {
			return new Gson().fromJson("{\"value\":" + value + "}", Cleaners.class);
		} catch (Exception e) {
			e.printStackTrace();
			responseInfo = "数据解析错误";
			return null;
		}
	}

	public Cleaner checkCleanerState(String id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", my_self.token));
		params.add(new BasicNameValuePair("cleaner_id", id));
		String value = getValue("cleaner/state", params);
		if (value == null)
			return null;
		try {
			return new Gson().fromJson(value, Cleaner.class);
		} catch (Exception e) {
			e.printStackTrace();
			responseInfo = "数据解析错误";
			return null;
		}
	}

	/** The version check's value object (update, update_url, title, info), or null. */
	public JSONObject check_update() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("version", DeviceUtils.getPackageVersionName(this)));
		params.add(new BasicNameValuePair("platform", "1"));
		String value = getValue(getString(R.string.check_version), params);
		if (value == null)
			return null;
		try {
			return new JSONObject(value);
		} catch (Exception e) {
			responseInfo = "数据解析错误";
			return null;
		}
	}

	public void displayToast(Context context, String info) {
		ToastUtils.showText(context, info);
	}

	public static User get_myself(MyApp app) {
		if (my_self == null) {
			my_self = app.getUserFromSP("login_user");
		}
		return my_self;
	}

	private SharedPreferences getSP() {
		return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public String getStringFromSP(String key, String def) {
		return getSP().getString(key, def);
	}

	public void putStringToSP(String key, String value) {
		getSP().edit().putString(key, value).commit();
	}

	public String getLastLoginUsername(String def) {
		return getStringFromSP("last_login_username", def);
	}

	public void setLastLoginUsername(String name) {
		putStringToSP("last_login_username", name);
	}

	public String getLastLoginUserPwd(String def) {
		return getStringFromSP("last_login_userpwd", def);
	}

	public void setLastLoginUserPwd(String pwd) {
		putStringToSP("last_login_userpwd", pwd);
	}

	/** Never null: an empty User when none is stored. */
	public User getUserFromSP(String key) {
		String json = getStringFromSP(key, null);
		User u = null;
		if (json != null) {
			try {
				u = new Gson().fromJson(json, User.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return u == null ? new User() : u;
	}

	public void putUserToSP(String key, User user) {
		putStringToSP(key, new Gson().toJson(user));
	}

	public boolean getStartAcitivityFromMenu(boolean def) {
		return getSP().getBoolean("start_from_menu", def);
	}

	public void setStartActivityFromMenu(boolean fromMenu) {
		getSP().edit().putBoolean("start_from_menu", fromMenu).commit();
	}

	/**
	 * The left menu's items by their tag: "1" dashboard, "2" messages, "3" fault report, "5"
	 * settings. The other screens finish themselves before calling this, so "1" from them shows
	 * the dashboard under them. Settings opened from the dashboard returns to its
	 * onActivityResult, which uploads the profile.
	 */
	public void leftMenuBtnOnClick(View v, Activity act) {
		String tag = (String) v.getTag();
		Log.d("my", "leftMenuBtnOnClick " + tag);
		setStartActivityFromMenu(true);
		Class<?> target = null;
		if ("2".equals(tag)) {
			target = MessageActivity.class;
		} else if ("3".equals(tag)) {
			target = ReportFault.class;
		} else if ("5".equals(tag)) {
			target = SettingsActivity.class;
		}
		if (target == null)
			return;
		Intent intent = new Intent(act, target);
		if (target == SettingsActivity.class && act instanceof MyCleanerActivity) {
			act.startActivityForResult(intent, MyCleanerActivity.REQUEST_CODE_FOR_SETTING);
		} else {
			act.startActivity(intent);
		}
		act.overridePendingTransition(R.anim.dync_in_from_right, R.anim.dync_out_to_left);
	}

	/** Hands a failed xUtils request to its OnResult. */
	public static void onResultCallback(int code, String msg, Map<String, Object> data, OnResult r) {
		if (r != null) {
			r.onResult(code, msg, data);
		}
	}
}
