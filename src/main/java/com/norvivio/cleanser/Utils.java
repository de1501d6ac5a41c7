package com.norvivio.cleanser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Small helpers kept in shared preferences: the push binding, the start from a notification and
 * the dashboard's page and menus.
 */
public class Utils {
	private static final String SP_NAME = "cleanser_utils";

	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** A meta-data value of the manifest's application, or null. */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object v = metaData.get(metaKey);
				return v == null ? null : v.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("my", "getMetaValue " + e.getMessage());
		}
		return null;
	}

	/** Whether the push service is bound. */
	public static boolean hasBind(Context context) {
		return getSP(context).getBoolean("bind_flag", false);
	}

	public static void setBind(Context context, boolean flag) {
		getSP(context).edit().putBoolean("bind_flag", flag).commit();
	}

	/** Whether the logged-in user's push channel has been sent to the cloud. */
	public static boolean hasBindOwnServer(Context context) {
		String boundUser = getSP(context).getString("bind_own_server_user", null);
		return boundUser != null && boundUser.equals(MyApp.my_self.user_id);
	}

	/**
	 * Sends the user's id and this install's push channel to the cloud (Services.PushMessage) off
	 * the main thread, and remembers the success for that user.
	 */
	public static void bindOwnServer(Context context) {
		final SharedPreferences sp = getSP(context);
		String channel = sp.getString("channel_id", null);
		if (channel == null) {
			channel = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("channel_id", channel).commit();
		}
		final String channelId = channel;
		final String token = MyApp.my_self.token;
		final String userId = MyApp.my_self.user_id;
		new Thread() {
			public void run() {
				Services.Result result = Services.PushMessage(token, userId, channelId);
				if (result != null && result.success) {
					sp.edit().putString("bind_own_server_user", userId).commit();
				}
				Log.d("my", "bindOwnServer: " + (result == null ? "null" : result.msg));
			}
		}.start();
	}

	public static boolean isStartFromNotif(Context context) {
		return getSP(context).getBoolean("start_from_notif", false);
	}

	public static void setStartFromNotif(Context context, boolean flag) {
		getSP(context).edit().putBoolean("start_from_notif", flag).commit();
	}

	/** Whether the dashboard is alive (between its onCreate and onStop). */
	public static void setAppInMemory(Context context, boolean flag) {
		getSP(context).edit().putBoolean("app_in_memory", flag).commit();
	}

	/** The dashboard's page and which of its menus is showing. */
	public static void saveCurStateSP(Context context, int pageIdx, boolean leftMenuShowing,
			boolean rightMenuShowing) {
		getSP(context).edit().putInt("cur_page_idx", pageIdx)
				.putBoolean("left_menu_showing", leftMenuShowing)
				.putBoolean("right_menu_showing", rightMenuShowing).commit();
	}

	public static int getCurStateSP(Context context) {
		return getSP(context).getInt("cur_page_idx", 0);
	}

	public static boolean getLeftMenuShowingSP(Context context) {
		return getSP(context).getBoolean("left_menu_showing", false);
	}

	public static boolean getRightMenuShowingSP(Context context) {
		return getSP(context).getBoolean("right_menu_showing", false);
	}
}
