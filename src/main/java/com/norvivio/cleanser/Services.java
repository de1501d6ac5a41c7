/*
 * Wraps the app's HTTP API in static calls that each return a Result. Each public endpoint method
 * builds a list of name/value parameters and sends it through get or post. get writes the sorted
 * parameters into the URL path. post adds a client_id, signs the sorted pairs with an MD5 digest
 * and KEY, then sends a form body. getResults reads the JSON reply's status and msg, then turns
 * its optional value into WebServiceResult objects through WebServiceResultFactory, choosing the
 * parser by the class each caller passes. Every request reads the shared MyApp.hasNetwork flag and
 * MyApp.url_root prefix.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvivio.cleanser.http.SSLSocketFactoryEx;
import com.norvivio.cleanser.models.City;
import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.CleanerDetail;
import com.norvivio.cleanser.models.CleanerFilter;
import com.norvivio.cleanser.models.ContinuousSharing;
import com.norvivio.cleanser.models.Feedback;
import com.norvivio.cleanser.models.Message;
import com.norvivio.cleanser.models.Messages;
import com.norvivio.cleanser.models.MyShareData;
import com.norvivio.cleanser.models.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder of endpoint paths, request helpers and the nested result parsers; it keeps no
 * per-call state between requests.
 */
public class Services {

	/**
	 * Appended, with no separator, to the sorted parameter string that post hashes into the sign
	 * value; it is never sent as a parameter itself.
	 */
	private static String KEY = "YOUR_SIGN_KEY";
	/**
	 * post adds this to the parameters only while the signature is computed and removes it before
	 * the body is built, so it shapes the sign but is not sent.
	 */
	private static String CLIENT_ID = "YOUR_CLIENT_ID";

	/**
	 * 以下为登录模块
	 */

	private static String LoginGetVerifyCode = "login/sendVerifyCode";
	/**
	 * These paths have no leading slash because getServiceURL joins them straight onto
	 * MyApp.url_root, so the root is expected to end with a slash.
	 */
	private static String LoginCheckMobileExist = "login/checkMobileExist";
	private static String LoginCheckVerifyCode = "login/checkVerifyCode";
	private static String LoginLogin = "login/login";
	private static String LoginReset = "login/reset";
	private static String LoginRegister = "login/register";

	/**
	 * 以下是反馈模块
	 */

	private static String FeedbackCreate = "feedback/create";
	private static String FeedbackList = "feedback/index";

	/**
	 * 以下是cleaner模块
	 */

	// 添加一个cleaner
	private static String CleanerCreate = "cleaner/create";
	// cleaner的详情
	private static String CleanerDetail = "cleaner/view";
	// 删除一个cleaner
	private static String CleanerDelete = "cleaner/delete";

	// 给cleaner设置一个名字
	private static String CleanerUpdate = "cleaner/update";
	// 检查cleaner是否存在
	private static String CleanerCheck = "cleaner/check";

	// 简单添加
	private static String CleanerSimpleCreate = "cleaner/simple";

	/**
	 * 以下是机器控制模块
	 */

	// 儿童锁
	private static String ControlChildLock = "control/childlock";
	// 自动模式
	private static String ControlAutomatic = "control/automatic";
	// 调节风速
	private static String ControlLevel = "control/level";

	// 关机
	private static String ControlClose = "control/close";
	// 开机
	private static String ControlOpen = "control/Open";

	// 设置定时
	private static String ControlTimeSet = "control/timeset";

	// 打开静默
	private static String ControlSilenceOn = "control/silenceOn";
	// 关闭静默
	private static String ControlSilenceOff = "control/silenceOff";
	// 设置静默时间段
	private static String ControlSilenceSet = "control/silenceSet";

	// 滤网信息重置
	private static String ControlFilterReset = "control/reset";

	/**
	 * 以下是分享模块
	 */

	private static String ShareCallback = "share/callback";
	private static String ShareData = "share/data";

	/**
	 * 以下是用户资料模块
	 */

	private static String ProfileChangePassword = "profile/changePassword";
	private static String ProfileChangeNickname = "profile/ChangeNickname";
	private static String ProfileLogout = "profile/logout";
	private static String ProfileAddress = "profile/address";
	private static String ProfileUpdate = "profile/update";

	private static String CityList = "city/list/token/";
	/**
	 * Used by Location(), which posts to it and parses the reply with UserResult.
	 */
	private static String Location = "cleaner/location";

	/**
	 * MessageList is read with get, so its parameters become path segments rather than a query
	 * string.
	 */
	private static String MessageList = "message/index";
	private static String PushMessage = "push/param";

	/**
	 * These apply/ paths back DeviceManagerList, AgreeManager, RefuseManager, RelieveManager and
	 * UpgradeManager; only the first is sent with get, the rest with post.
	 */
	private static String GetManagerList = "apply/getBindUser";
	private static String AgreeManager = "apply/pass";
	private static String RefuseManager = "apply/refuse";
	private static String RelieveManager = "apply/RemoveBind";
	private static String UpgradeManager = "apply/ChangeCharger";


	/**
	 * 以下是内部使用的方法
	 */

	public static String getPlatform() {
		// Sent as the platform field by LoginLogin and LoginRegister; for example brand "acme",
		// model "X1" and release "9" give "acme X1, Android 9".
		return Build.BRAND + " " + Build.MODEL + ", Android "
				+ Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		// Starts as an empty string so callers get "" instead of an exception when the package
		// lookup fails.
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// versionName comes from the app's own package info and can itself be null if the
			// package declares none.
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String decodeUnicode(String unicodeString) {
		StringBuilder sb = new StringBuilder(unicodeString);
		int nextUnicodeIndex = sb.indexOf("\\u");
		while (nextUnicodeIndex >= 0) {
			// Reads the four characters after the backslash-u as a base-16 number and casts it to
			// a single UTF-16 char.
			char unicodeHexChars = (char) Integer.parseInt(sb.substring(nextUnicodeIndex + 2, nextUnicodeIndex + 6), 16);
			sb.replace(nextUnicodeIndex, nextUnicodeIndex + 6, Character.toString(unicodeHexChars));
			// Stops once the replaced character is the last one, since there is nothing left after
			// it to search.
			if (nextUnicodeIndex + 1 >= sb.length()) {
				break;
			}
			// Resumes after the inserted character so that character is never scanned again as the
			// start of a new escape.
			nextUnicodeIndex = sb.indexOf("\\u", nextUnicodeIndex + 1);
		}
		return sb.toString();
	}

	/**
	 * True only for 6 to 16 characters inclusive with no ASCII space, so "abcdef" passes and "abc
	 * 123" fails; a null password throws.
	 */
	public static boolean isValidPassword(String password) {
		return password.length() >= 6 && password.length() <= 16
				&& password.indexOf(" ") < 0;
	}

	/**
	 * Reads the stream as UTF-8 line by line and joins the lines with no separators, which loses
	 * newlines but leaves a JSON body parseable.
	 */
	public static String streamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					"utf8"));
			// readLine returns null at end of stream, which ends the loop; on an IOException the
			// text read so far is still returned.
			for (String tempStr = ""; (tempStr = rd.readLine()) != null;) {
				sb.append(tempStr);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Shows a centered waiting popup with the given message and disables the activity's root view
	 * until the popup is dismissed; callers must dismiss the returned window or the screen stays
	 * disabled.
	 */
	public static PopupWindow showWaitWindow(Activity activity, View parent,
			String message) {
		LayoutInflater inflater = LayoutInflater.from(activity
				.getApplicationContext());
		View contentView = inflater.inflate(R.layout.wait_window, null);
		TextView txtMessage = (TextView) contentView
				.findViewById(R.id.txtWaitWindowMessage);
		txtMessage.setText(message);

		// Disabling the decor view is what blocks the screen; it is undone only in the dismiss
		// listener registered below.
		activity.getWindow().getDecorView().setEnabled(false);
		PopupWindow popupWindow = new PopupWindow(activity);
		// Size starts at 800 by 600 and shrinks for small parents. Example: a 720 by 1280 parent
		// gives width 720*4/5 = 576 and keeps height 600; a 600 by 400 parent gives width 480 and
		// height 480*3/4 = 360.
		int width = 800;
		int height = 600;
		if (parent.getWidth() < width)
			width = parent.getWidth() * 4 / 5;
		if (parent.getHeight() < height)
			height = width * 3 / 4;
		popupWindow.setHeight(height);
		popupWindow.setWidth(width);
		// A fully transparent background so only the inflated layout is visible around the
		// message.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0,
				0)));
		// Neither outside touches nor focus dismiss the popup, so it stays until code calls
		// dismiss.
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(false);
		popupWindow.setContentView(contentView);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// The anonymous listener cannot take constructor arguments, so init stores the activity
		// and returns the listener itself, ready to be registered in the same expression.
		popupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					Activity mParent;

					@Override
					public void onDismiss() {
						// Re-enables the root view disabled before the popup was shown.
						mParent.getWindow().getDecorView().setEnabled(true);
					}

					private PopupWindow.OnDismissListener init(Activity parent) {
						mParent = parent;
						return this;
					}

				}.init(activity));
		return popupWindow;
	}

	/**
	 * Sends a GET whose parameters are path segments instead of a query string; it returns null
	 * when MyApp.hasNetwork is false or any exception occurs, and getResults handles that null.
	 */
	private static HttpResponse get(String url, List<NameValuePair> parameters) {
		HttpResponse httpResponse = null;
		if (!MyApp.hasNetwork) {
			Log.i("GET", "手机网络不给力哦");
		} else {
			try {
				// Sorting by name fixes the segment order and also reorders the caller's list in
				// place.
				Collections.sort(parameters, new NameValuePairComparator());

				StringBuilder sb = new StringBuilder();
				sb.append(url);
				// Example: url ".../cleaner/view" with token=t and id=5 sorts to id, token and
				// yields ".../cleaner/view/id/5/token/t"; values are appended as given, with no
				// URL encoding.
				for (int i = 0; i < parameters.size(); i++) {
					NameValuePair p = parameters.get(i);
					sb.append("/" + p.getName() + "/" + p.getValue());
				}

				// 完整地址里带有token，只记录接口地址
				Log.d("get", url);
				HttpGet httpRequest = new HttpGet(sb.toString());
				// A new client is created for every request, so nothing such as cookies is shared
				// between calls.
				HttpClient httpClient = new DefaultHttpClient();

				// HTTPS handling is registered on this client before execute, so the request URL
				// may use https.
				SSLSocketFactoryEx.registerHttps(MyApp.instance, httpClient);

				httpResponse = httpClient.execute(httpRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return httpResponse;
	}

	/**
	 * Sends a signed form POST. Example: mobile=138 plus client_id=C sorts to
	 * "client_id=C&mobile=138"; KEY is appended to that string, its MD5 becomes sign, and the body
	 * finally holds mobile and sign. Returns null with no network or on any exception.
	 */
	private static HttpResponse post(String url, List<NameValuePair> parameters) {
		HttpResponse httpResponse = null;
		if (!MyApp.hasNetwork) {
			Log.i("my", "手机网络不给力哦");
		}

		else {
			try {
				// client_id 只参与签名，不随请求发送
				NameValuePair client = new BasicNameValuePair("client_id",
						CLIENT_ID);
				// The caller's list is modified here; it gains client_id now, and sign later.
				parameters.add(client);
				// Names compare with String.compareTo, so the order is by character code: "cityId"
				// comes before "cityName", and uppercase letters sort before lowercase.
				Collections.sort(parameters, new NameValuePairComparator());
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < parameters.size(); i++) {
					NameValuePair p = parameters.get(i);
					// Only pairs after the first are preceded by "&", giving name=value&name=value
					// with no leading separator.
					if (i != 0)
						sb.append("&");
					sb.append(p.getName() + "=" + p.getValue());
				}

				// This logged digest is taken before KEY is appended, so it differs from the sign
				// that is sent.
				Log.d("my", "sign-----------" + toMD5(sb.toString()));
				sb.append(KEY);
				// The sign is added only after the digest is computed, so it never takes part in
				// its own hash.
				parameters.add(new BasicNameValuePair("sign", toMD5(sb
						.toString())));
				// Removes that exact client pair object, so client_id never reaches the request
				// body.
				parameters.remove(client);

				HttpPost httpRequest = new HttpPost(url);
				// Values are form-encoded as UTF-8 here, unlike get, which puts them in the URL
				// raw.
				httpRequest.setEntity(new UrlEncodedFormEntity(parameters,
						"UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();

				SSLSocketFactoryEx.registerHttps(MyApp.instance, httpClient);

				httpResponse = httpClient.execute(httpRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return httpResponse;
	}

	/**
	 * Masking with 0xff turns the signed byte into 0 to 255, so -1 becomes "ff"; single digits are
	 * padded, so 10 becomes "0a".
	 */
	private static String toHex(byte b) {
		String ret = Integer.toHexString(b & 0xff);
		if (ret.length() == 1)
			ret = "0" + ret;
		return ret;
	}

	/**
	 * Returns the MD5 of the input as 32 lowercase hex characters, or "" if the algorithm is
	 * unavailable; getBytes uses the platform default charset.
	 */
	private static String toMD5(String input) {

		String ret = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes());
			byte bt[] = messageDigest.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bt.length; i++) {
				sb.append(toHex(bt[i]));
			}
			ret = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Double.toString may give exponent form such as "1.0E-7"; the string overload keeps it as is
	 * because only four characters follow the dot.
	 */
	private static String truncateLocation(double l) {
		return truncateLocation(Double.toString(l));
	}

	/**
	 * Cuts, without rounding, to five digits after the dot. Example: "116.3974283" has its dot at
	 * 3 and seven decimals, so substring(0, 9) gives "116.39742".
	 */
	private static String truncateLocation(String l) {
		int p = l.indexOf("."); // 没有点或小数不超过5位时直接返回
		if (p < 0 || l.length() - p - 1 <= 5)
			return l;
		return l.substring(0, p + 6);
	}

	/**
	 * Plain concatenation; the joined result is used by get or post as the request URL.
	 */
	private static String getServiceURL(String service) {
		return MyApp.url_root + service;
	}

	/**
	 * Parses a response into a Result, or returns null when parsing fails while the network flag
	 * is set. status and msg are required, and a missing key throws into the generic catch. value
	 * is parsed only for HTTP 200.
	 */
	private static Result getResults(HttpResponse httpResponse, Class<?> resultType) {
		String results = null;
		try {
			InputStream is = httpResponse.getEntity().getContent();
			results = streamToString(is);
			Log.d("getResults", results);

			// 最外层是object，含status、msg；value可以没有、是object或是array

			Log.d("my", "getResults-----" + results);

			JSONObject jobj = new JSONObject(results);

			Result ret = new Result();
			// Success means exactly HTTP 200; the JSON status is stored separately, so callers may
			// need to check both.
			ret.success = httpResponse.getStatusLine().getStatusCode() == 200;

			Log.d("my", "getResults-----result.success :" + ret.success);
			ret.status = jobj.getInt("status");
			ret.msg = jobj.getString("msg");

			if (ret.success) {
				// optJSONArray returns null instead of throwing when value is absent or is an
				// object, which lets the code test array, then object, then neither.
				JSONArray arr = jobj.optJSONArray("value");
				WebServiceResultFactory f = new WebServiceResultFactory();

				if (arr != null) { // 多个结果
					// A city list is parsed from the whole array as one entry; any other type
					// makes one entry per array element, each of which must be a JSON object or
					// the cast throws.
					if (resultType == CityListResult.class) {
						// For any type the factory does not list, including null, fromJSON returns
						// null, and that null is still added to value.
						ret.value.add(f.fromJSON(arr, resultType));
					} else {
						for (int j = 0; j < arr.length(); j++) {
							ret.value.add(f.fromJSON((JSONObject) arr.get(j),
									resultType));
						}
					}
				} else if (jobj.optJSONObject("value") != null) { // 单个结果；没有value时value为空
					ret.value.add(f.fromJSON(jobj.getJSONObject("value"),
							resultType));
				}

			}

			return ret;
		} catch (NullPointerException e) {
			Log.i("getResults", "NUllPointer" + e.toString());
			if (!MyApp.hasNetwork) {
				Log.i("getResults", "手机网络不给力哦");
				// Built with status 0 and a fixed message so the UI can show it directly instead
				// of handling null.
				Result ret = new Result();
				ret.success = false;
				ret.status = 0;
				ret.msg = "手机网络不给力哦";
				return ret;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (!MyApp.hasNetwork) {
				Log.i("getResults", "手机网络不给力哦");
				Result ret = new Result();
				ret.success = false;
				ret.status = 0;
				ret.msg = "手机网络不给力哦";
				return ret;
			}
		}
		// Reached when parsing fails with the network flag set, so callers must expect null as
		// well as a Result.
		return null;
	}

	/**
	 * 以下是对应的接口调用
	 */
	public static Result DeviceManagerList(String token, String cleaner_id, String sign) {

		// Sent by GET, so the sorted pairs become the path /cleaner_id/…/sign/…/token/…; the
		// reply's value is parsed with DeviceManagerResult.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("sign", sign));
		parameters.add(new BasicNameValuePair("cleaner_id", cleaner_id));
		HttpResponse httpResponse = get(getServiceURL(GetManagerList), parameters);
		return getResults(httpResponse, DeviceManagerResult.class);
	}

	/**
	 * The caller's sign is sent as an ordinary parameter, and post also computes and adds its own
	 * sign pair.
	 */
	public static Result AgreeManager(String token, String cleaner_id, String apply_id, String user_id, String sign) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("sign", sign));
		parameters.add(new BasicNameValuePair("cleaner_id", cleaner_id));
		parameters.add(new BasicNameValuePair("apply_id", apply_id));
		parameters.add(new BasicNameValuePair("user_id", user_id));
		HttpResponse httpResponse = post(getServiceURL(AgreeManager), parameters);
		// Passing null as the result type means any value in the reply is stored as null entries;
		// callers read only success, status and msg.
		return getResults(httpResponse, null);
	}

	public static Result RefuseManager(String token, String cleaner_id, String apply_id, String user_id, String sign) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("sign", sign));
		parameters.add(new BasicNameValuePair("cleaner_id", cleaner_id));
		parameters.add(new BasicNameValuePair("apply_id", apply_id));
		parameters.add(new BasicNameValuePair("user_id", user_id));
		HttpResponse httpResponse = post(getServiceURL(RefuseManager), parameters);
		return getResults(httpResponse, null);
	}

	/**
	 * Unlike AgreeManager and RefuseManager, no caller sign is passed; only the one post computes
	 * is sent.
	 */
	public static Result RelieveManager(String token, String cleaner_id, String user_id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("cleaner_id", cleaner_id));
		parameters.add(new BasicNameValuePair("user_id", user_id));
		HttpResponse httpResponse = post(getServiceURL(RelieveManager), parameters);
		return getResults(httpResponse, null);
	}
	public static Result UpgradeManager(String token, String cleaner_id, String user_id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("cleaner_id", cleaner_id));
		parameters.add(new BasicNameValuePair("user_id", user_id));
		HttpResponse httpResponse = post(getServiceURL(UpgradeManager), parameters);
		return getResults(httpResponse, null);
	}
	/**
	 * Sends only the mobile number; the reply carries no parsed data, since EmptyResult ignores
	 * value.
	 */
	public static Result LoginGetVerifyCode(String phone) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("mobile", phone));
		HttpResponse httpResponse = post(getServiceURL(LoginGetVerifyCode),
				parameters);

		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * value is parsed with CheckMobileExistResult, whose exist flag reports the server's answer.
	 */
	public static Result LoginCheckMobileExist(String phone) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("mobile", phone));
		HttpResponse httpResponse = post(getServiceURL(LoginCheckMobileExist),
				parameters);

		return getResults(httpResponse, CheckMobileExistResult.class);
	}

	public static Result LoginCheckVerifyCode(String mobile, String code) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("mobile", mobile));
		parameters.add(new BasicNameValuePair("code", code));
		HttpResponse httpResponse = post(getServiceURL(LoginCheckVerifyCode),
				parameters);

		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * The password is sent in the signed POST body; platform comes from getPlatform.
	 */
	public static Result LoginLogin(String mobile, String password) {
		Log.d("my", "LoginLogin");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("mobile", mobile));
		parameters.add(new BasicNameValuePair("password", password));
		parameters.add(new BasicNameValuePair("platform", getPlatform()));
		HttpResponse httpResponse = post(getServiceURL(LoginLogin), parameters);
		// UserResult falls back to an empty User if the value cannot be mapped.
		return getResults(httpResponse, UserResult.class);
	}

	/**
	 * Sends the cleaner's id together with a city name and parses the reply with UserResult.
	 */
	public static Result Location(String token, String cleanerID, String city) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", cleanerID));
		parameters.add(new BasicNameValuePair("city", city));
		HttpResponse httpResponse = post(getServiceURL(Location), parameters);
		return getResults(httpResponse, UserResult.class);
	}

	public static Result LoginResetPassword(String phone, String newPassword) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("mobile", phone));
		parameters.add(new BasicNameValuePair("password", newPassword));
		HttpResponse httpResponse = post(getServiceURL(LoginReset), parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * appVersion is expected from getAppVersion, and platform is filled in here.
	 */
	public static Result LoginRegister(String phone, String password,
			String nickname, String appVersion) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("mobile", phone));
		parameters.add(new BasicNameValuePair("password", password));
		parameters.add(new BasicNameValuePair("nickname", nickname));
		parameters.add(new BasicNameValuePair("app_version", appVersion));
		parameters.add(new BasicNameValuePair("platform", getPlatform()));
		HttpResponse httpResponse = post(getServiceURL(LoginRegister),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * type is sent as its decimal text, for example 2 becomes "2".
	 */
	public static Result FeedbackCreate(String token, int type, String detail) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("type", Integer.toString(type)));
		parameters.add(new BasicNameValuePair("detail", detail));
		HttpResponse httpResponse = post(getServiceURL(FeedbackCreate),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Each element of the value array becomes one FeedbackResult entry in Result.value.
	 */
	public static Result FeedbackList(String token) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		HttpResponse httpResponse = get(getServiceURL(FeedbackList), parameters);
		return getResults(httpResponse, FeedbackResult.class);
	}

	/**
	 * Sent by GET, so user_id and channel_id appear in the URL path.
	 */
	public static Result PushMessage(String token, String user_id, String channel_id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("user_id", user_id));
		parameters.add(new BasicNameValuePair("channel_id", channel_id));

		HttpResponse httpResponse = get(getServiceURL(PushMessage), parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Coordinates are cut to five decimals before signing, so the signed string and the sent
	 * values match.
	 */
	public static Result CleanerCreate(String token, String id, String qrcode,
			String wifiName, String wifiPassword, String name, String pointX,
			String pointY) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("qrcode", qrcode));
		parameters.add(new BasicNameValuePair("wifi_name", wifiName));
		parameters.add(new BasicNameValuePair("wifi_pwd", wifiPassword));
		parameters.add(new BasicNameValuePair("name", name));
		parameters.add(new BasicNameValuePair("point_x",
				truncateLocation(pointX)));
		parameters.add(new BasicNameValuePair("point_y",
				truncateLocation(pointY)));

		HttpResponse httpResponse = post(getServiceURL(CleanerCreate),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Parsed with CleanerDetailResult, which also collects the cleaner's filter list.
	 */
	public static Result CleanerDetail(String token, String id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		HttpResponse httpResponse = get(getServiceURL(CleanerDetail),
				parameters);
		return getResults(httpResponse, CleanerDetailResult.class);
	}

	public static Result CleanerDelete(String token, String id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		HttpResponse httpResponse = post(getServiceURL(CleanerDelete),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	public static Result CleanerUpdate(String token, String id, String name) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("name", name));
		HttpResponse httpResponse = post(getServiceURL(CleanerUpdate),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * The serial number is sent under the qrcode name; the reply's simple flag is read by
	 * CheckCleanerExistResult.
	 */
	public static Result CleanerCheck(String token, String SN) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("qrcode", SN));
		HttpResponse httpResponse = get(getServiceURL(CleanerCheck),
				parameters);
		return getResults(httpResponse, CheckCleanerExistResult.class);
	}

	/**
	 * cleanerID is sent as qrcode, matching the name CleanerCheck uses for the serial number.
	 */
	public static Result CleanerSimpleCreate(String token, String cleanerID,
			String cleanerName) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("qrcode", cleanerID));
		parameters.add(new BasicNameValuePair("name", cleanerName));
		HttpResponse httpResponse = post(getServiceURL(CleanerSimpleCreate),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * The flag is sent as "1" for locked and "0" for unlocked.
	 */
	public static Result ControlChildLock(String token, String id, boolean lock) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters
				.add(new BasicNameValuePair("childlock", lock ? "1" : "0"));
		HttpResponse httpResponse = get(getServiceURL(ControlChildLock),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Same 1/0 encoding as ControlChildLock, sent as the automatic segment.
	 */
	public static Result ControlAutomatic(String token, String id,
			boolean automatic) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("automatic", automatic ? "1"
				: "0"));
		HttpResponse httpResponse = get(getServiceURL(ControlAutomatic),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * level goes into the path as its decimal text.
	 */
	public static Result ControlLevel(String token, String id, int level) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("level", Integer.toString(level)));

		HttpResponse httpResponse = get(getServiceURL(ControlLevel),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	public static Result ControlOpen(String token, String id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));

		HttpResponse httpResponse = get(getServiceURL(ControlOpen), parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	public static Result ControlClose(String token, String id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));

		HttpResponse httpResponse = get(getServiceURL(ControlClose),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * The reply is parsed as FilterResetResult; the factory returns null for a type it does not
	 * list, so value may hold null.
	 */
	public static Result ControlFilterReset(String token, String id,
			String filter_id) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("filter_id", filter_id));
		HttpResponse httpResponse = get(getServiceURL(ControlFilterReset),
				parameters);
		return getResults(httpResponse, FilterResetResult.class);
	}

	/**
	 * timeSet is whatever Cleaner.timeSetToJSONArray returns, sent as a single form value and
	 * signed with the rest.
	 */
	public static Result ControlTimeSet(String token, String id,
			Cleaner cleaner) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("timeSet", cleaner
				.timeSetToJSONArray()));

		HttpResponse httpResponse = post(getServiceURL(ControlTimeSet),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * One method serves both states by picking the endpoint path from the flag instead of sending
	 * a parameter.
	 */
	public static Result ControlSilence(String token, String id, boolean on) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));

		HttpResponse httpResponse = get(getServiceURL(on ? ControlSilenceOn
				: ControlSilenceOff), parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Start and end times are sent as given; no format is checked here.
	 */
	public static Result ControlSilenceSet(String token, String id,
			String start_time, String end_time) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("start_time", start_time));
		parameters.add(new BasicNameValuePair("end_time", end_time));

		HttpResponse httpResponse = post(getServiceURL(ControlSilenceSet),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * platform is sent as its decimal text; the reply is mapped by ContinuousSharingResult.
	 */
	public static Result ShareCallback(String token, int platform) {
		Log.i("ContinuousSharing", "In SHareCallBack Service");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("platform", Integer
				.toString(platform)));
		HttpResponse httpResponse = get(getServiceURL(ShareCallback),
				parameters);
		return getResults(httpResponse, ContinuousSharingResult.class);
	}

	/**
	 * Fetches share content for the token; value is mapped by ShareDataResult.
	 */
	public static Result ShareData(String token) {
		Log.d("my", "getmytoken-----");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		HttpResponse httpResponse = get(getServiceURL(ShareData), parameters);
		return getResults(httpResponse, ShareDataResult.class);
	}

	/**
	 * Old and new passwords are sent as origin_pwd and new_pwd in the signed body.
	 */
	public static Result ProfileChangePassword(String token, String originPass,
			String newPass) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("origin_pwd", originPass));
		parameters.add(new BasicNameValuePair("new_pwd", newPass));
		HttpResponse httpResponse = post(
				getServiceURL(ProfileChangePassword), parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	public static Result ProfileChangeNickname(String token, String nickName) {
		Log.d("my", "nickname");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("nickname", nickName));
		HttpResponse httpResponse = post(
				getServiceURL(ProfileChangeNickname), parameters);

		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Sends only the token, by GET.
	 */
	public static Result ProfileLogout(String token) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));

		HttpResponse httpResponse = get(getServiceURL(ProfileLogout),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Province and city ids are sent as decimal text next to their names.
	 */
	public static Result ProfileAddress(String token, String name, String mobile,
			int provinceId, String provinceName, int cityId, String cityName,
			String address) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("name", name));
		parameters.add(new BasicNameValuePair("mobile", mobile));
		parameters.add(new BasicNameValuePair("provinceId", Integer
				.toString(provinceId)));
		parameters.add(new BasicNameValuePair("provinceName", provinceName));
		parameters
				.add(new BasicNameValuePair("cityId", Integer.toString(cityId)));
		parameters.add(new BasicNameValuePair("cityName", cityName));
		parameters.add(new BasicNameValuePair("address", address));
		HttpResponse httpResponse = post(getServiceURL(ProfileAddress),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * Each ProfileUpdate wrapper below fills a map with only the fields it changes, and
	 * ProfileUpdate forwards only those keys.
	 */
	public static Result ProfileUpdateName(String token, String name) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("name", name);
		return ProfileUpdate(token, m);
	}

	public static Result ProfileUpdateMobile(String token, String mobile) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("mobile", mobile);
		return ProfileUpdate(token, m);
	}

	/**
	 * Unpacks the two City objects; a null province or city throws before any request.
	 */
	public static Result ProfileUpdateCity(String token, City province,
			City city) {
		return ProfileUpdateCity(token, province.id, province.name, city.id,
				city.name);
	}

	public static Result ProfileUpdateCity(String token, int provinceId,
			String provinceName, int cityId, String cityName) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("provinceId", Integer.toString(provinceId));
		m.put("provinceName", provinceName);
		m.put("cityId", Integer.toString(cityId));
		m.put("cityName", cityName);
		return ProfileUpdate(token, m);
	}

	public static Result ProfileUpdateAddress(String token, String address) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("address", address);
		return ProfileUpdate(token, m);
	}

	/**
	 * Forwards only the seven known keys present in values; any other key is ignored, and an empty
	 * map sends just the token.
	 */
	public static Result ProfileUpdate(String token,
			HashMap<String, String> values) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		if (values.containsKey("name"))
			parameters.add(new BasicNameValuePair("name", values.get("name")));
		if (values.containsKey("mobile"))
			parameters.add(new BasicNameValuePair("mobile", values
					.get("mobile")));
		if (values.containsKey("provinceId"))
			parameters.add(new BasicNameValuePair("provinceId", values
					.get("provinceId")));
		if (values.containsKey("provinceName"))
			parameters.add(new BasicNameValuePair("provinceName", values
					.get("provinceName")));
		if (values.containsKey("cityId"))
			parameters.add(new BasicNameValuePair("cityId", values.get("cityId")));
		if (values.containsKey("cityName"))
			parameters.add(new BasicNameValuePair("cityName", values
					.get("cityName")));
		if (values.containsKey("address"))
			parameters.add(new BasicNameValuePair("address", values
					.get("address")));
		HttpResponse httpResponse = post(getServiceURL(ProfileUpdate),
				parameters);
		return getResults(httpResponse, EmptyResult.class);
	}

	/**
	 * A timestamp of 0 leaves the parameter out entirely, which is how a call without a starting
	 * point is made.
	 */
	public static Result MessageList(String token, int timestamp) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		if (timestamp != 0)
			parameters.add(new BasicNameValuePair("timestamp", Integer
					.toString(timestamp)));

		HttpResponse httpResponse = get(getServiceURL(MessageList), parameters);
		return getResults(httpResponse, MessageListResult.class);
	}

	/**
	 * 以下是http结果的解析
	 */

	public static class NameValuePairComparator implements
			Comparator<NameValuePair> {
		/**
		 * Orders by name only; Collections.sort is stable, so pairs with equal names keep their
		 * insertion order. A null name throws.
		 */
		@Override
		public int compare(NameValuePair lhs, NameValuePair rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	}

	/**
	 * Holds the parsed reply; value starts as an empty list and is never null, though it may
	 * contain null entries.
	 */
	public static class Result {
		public boolean success;
		public int status;
		public String msg;
		public List<WebServiceResult> value = new ArrayList<WebServiceResult>();
	}

	/**
	 * Maps a requested result class to a fresh parser instance.
	 */
	public static class WebServiceResultFactory {

		/**
		 * Only CityListResult is parsed from a whole array; any other type gives null.
		 */
		public WebServiceResult fromJSON(JSONArray obj, Class<?> resultType) {
			if (resultType == CityListResult.class)
				return new CityListResult().fromJSON(obj);
			return null;
		}

		/**
		 * Checks the listed classes in turn; any other class, or null, gives null.
		 */
		public WebServiceResult fromJSON(JSONObject obj, Class<?> resultType) {
			if (resultType == FeedbackResult.class)
				return new FeedbackResult().fromJSON(obj);
			if (resultType == UserResult.class)
				return new UserResult().fromJSON(obj);
			if (resultType == EmptyResult.class)
				return new EmptyResult().fromJSON(obj);
			if (resultType == CleanerDetailResult.class)
				return new CleanerDetailResult().fromJSON(obj);
			if (resultType == MessageListResult.class)
				return new MessageListResult().fromJSON(obj);
			if (resultType == ShareDataResult.class)
				return new ShareDataResult().fromJSON(obj);
			if (resultType == CheckMobileExistResult.class)
				return new CheckMobileExistResult().fromJSON(obj);
			if (resultType == ContinuousSharingResult.class)
				return new ContinuousSharingResult().fromJSON(obj);
			if (resultType == CheckCleanerExistResult.class)
				return new CheckCleanerExistResult().fromJSON(obj);
			if(resultType == DeviceManagerResult.class){
				return new DeviceManagerResult().fromJSON(obj);
			}
			return null;
		}
	}

	/**
	 * Each implementation below fills its own fields from the object and returns itself, except
	 * FilterResetResult, which returns null on failure.
	 */
	public interface WebServiceResult {
		WebServiceResult fromJSON(JSONObject obj);
	}

	/**
	 * Used by endpoints whose reply matters only for success, status and msg.
	 */
	public static class EmptyResult implements WebServiceResult {
		@Override
		public WebServiceResult fromJSON(JSONObject obj) {
			return this;
		}
	}

	/**
	 * Requires users and is_charger; each user's fields are read as strings. If any key is
	 * missing, parsing stops and the entries read so far are kept.
	 */
	public static class DeviceManagerResult implements WebServiceResult {
		public List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
		public boolean is_charger = false;

		@Override
		public WebServiceResult fromJSON(JSONObject obj) {
			try {
				JSONArray users = obj.getJSONArray("users");
				is_charger = obj.getBoolean("is_charger");
				for (int i = 0; i < users.length(); i++) {
					JSONObject o = users.getJSONObject(i);
					Map<String, String> deviceManager = new HashMap<String, String>();
					deviceManager.put("is_charger", o.getString("is_charger"));
					deviceManager.put("user_id", o.getString("user_id"));
					deviceManager.put("apply_status",
							o.getString("apply_status"));
					deviceManager.put("apply_id", o.getString("apply_id"));
					deviceManager.put("user_mobile",
							o.getString("user_mobile"));
					messages.add(deviceManager);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}
	}

		/**
		 * Gson reads a JSON array of strings into citylist; if parsing fails, citylist stays null.
		 */
		public static class CityListResult implements WebServiceResult {
			public String[] citylist;

			public WebServiceResult fromJSON(JSONArray arr) {
				try {
					Gson g = new Gson();
					citylist = g.fromJson(arr.toString(), String[].class);
					Log.d("my", "CityListResult----" + citylist.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					Gson g = new Gson();
					citylist = g.fromJson(obj.toString(), String[].class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

		public static class FeedbackResult implements WebServiceResult {
			public Feedback feedback = new Feedback();
			/**
			 * Each instance has its own formatter, since SimpleDateFormat keeps mutable state.
			 */
			private SimpleDateFormat f = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				// Fields are read in order, so a failure leaves the later fields at their
				// defaults.
				try {
					feedback.type = obj.getInt("type");
					feedback.status = obj.getInt("status");
					// Applies decodeUnicode so that literal backslash-u escapes left in the text
					// become real characters.
					feedback.detail = Services.decodeUnicode(obj.getString("detail"));
					feedback.addedTime = f.parse(obj.getString("add_time"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

		public static class CheckCleanerExistResult implements WebServiceResult {
			public boolean simple;

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					// Any value other than 1 counts as false, and a missing key also leaves it
					// false.
					simple = obj.getInt("simple") == 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}

		}

		public static class CheckMobileExistResult implements WebServiceResult {
			public boolean exist = false;
			public boolean success = false;

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					// Only 1 means the mobile exists; a missing key leaves exist false.
					exist = obj.getInt("exist") == 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

		public static class UserResult implements WebServiceResult {
			public User user;

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					Gson g = new Gson();

					// Gson maps the JSON fields onto User by name.
					user = g.fromJson(obj.toString(), User.class);
					Log.d("my", "user" + user.toString());
				} catch (Exception e) {
					e.printStackTrace();
					// A fresh User replaces a failed mapping so callers never see a null user from
					// this path.
					user = new User();
				}
				return this;
			}
		}

		public static class CleanerDetailResult implements WebServiceResult {
			/**
			 * Created in the constructor so the filters list can be appended to without null
			 * checks.
			 */
			public CleanerDetail detail;

			public CleanerDetailResult() {
				detail = new CleanerDetail();
			}

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					detail.id = obj.getString("id");
					detail.qrcode = obj.getString("qrcode");
					detail.name = obj.getString("name");

					detail.version = obj.getString("version");
					detail.update = obj.getInt("update");

					// latestVersion is optional and defaults to "" when absent.
					if (obj.has("latestVersion"))
						detail.latestVersion = obj.getString("latestVersion");
					else
						detail.latestVersion = "";

					// Each filter's name and remaining life are read as strings, and its id as an
					// int.
					JSONArray fs = obj.getJSONArray("filter");
					for (int i = 0; i < fs.length(); i++) {
						CleanerFilter filter = new CleanerFilter();
						JSONObject f = fs.getJSONObject(i);
						filter.name = f.getString("name");
						filter.surplus_life = f.getString("surplus_life");
						filter.id = f.getInt("id");
						detail.filters.add(filter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

		public static class FilterResetResult implements WebServiceResult {
			public int default_life = 0;

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					// Unlike the other parsers, a missing default_life returns null instead of
					// this.
					default_life = obj.getInt("default_life");
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				return this;
			}
		}

		public static class MessageListResult implements WebServiceResult {
			public Messages messages;

			public MessageListResult() {
				messages = new Messages();
			}

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					// The reply's timestamp is kept with the messages, while the items come from
					// the data array.
					messages.timestamp = obj.getInt("timestamp");
					JSONArray ms = obj.getJSONArray("data");
					for (int i = 0; i < ms.length(); i++) {
						JSONObject o = ms.getJSONObject(i);
						Message m = new Message();
						m.id = o.getInt("id");
						m.title = o.getString("title");
						m.content = o.getString("content");
						m.add_time = o.getInt("add_time");
						messages.add(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

		public static class ShareDataResult implements WebServiceResult {

			public MyShareData shareData;

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				try {
					Gson gson = new Gson();
					// Gson maps the object onto MyShareData by field names.
					shareData = gson.fromJson(obj.toString(), MyShareData.class);
					Log.i("ContinuousSharing", "Services: Image Url: "+ shareData.img);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

		public static class ContinuousSharingResult implements WebServiceResult {

			public ContinuousSharing sharing;

			@Override
			public WebServiceResult fromJSON(JSONObject obj) {
				Log.i("ContinuousSharing", "Services: fromJson");
				try {
					Gson g = new Gson();
					Log.i("ContinuousSharing", "Services: obj: "+obj.toString());
					// The sharing fields are mapped by Gson; the log after it reads applied,
					// enough and is_tip from the result.
					sharing = g.fromJson(obj.toString(),
							ContinuousSharing.class);
					Log.i("ContinuousSharing", "Services: "
							+ sharing.applied + " " + sharing.enough + " "
							+ sharing.is_tip);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return this;
			}
		}

	}
