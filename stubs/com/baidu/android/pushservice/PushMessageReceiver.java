// Stand-in for the Baidu push SDK's receiver base class (a vendor service, not rebuilt). The push
// service delivers a tap on a notification as a broadcast with the action ACTION_NOTIFICATION_CLICK
// and the extras "title", "description" and "custom_content" (the notification's custom content, a
// JSON string); onReceive hands them to onNotificationClicked, which the app overrides.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.NOTIFICATION_CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NOTIFICATION_CLICK.equals(intent.getAction()))
			onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
					intent.getStringExtra("custom_content"));
	}

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
