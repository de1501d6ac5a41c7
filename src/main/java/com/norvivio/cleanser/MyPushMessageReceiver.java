package com.norvivio.cleanser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push service calls this when the user taps a notification. It hands the notification's
 * "PushService" and "cleaner_id" to LoginTransitionActivity, which opens the screen they name.
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		Log.i("PUSH_SERVICE", "onNotificationClicked: " + title + " custom: " + customContentString);
		Intent intent = new Intent(context, LoginTransitionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			JSONObject custom = new JSONObject(customContentString);
			intent.putExtra("PushService", custom.optString("PushService", null));
			intent.putExtra("cleaner_id", custom.optString("cleaner_id", null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utils.setStartFromNotif(context, true);
		context.startActivity(intent);
	}
}
