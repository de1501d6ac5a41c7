// Stand-in for the Baidu push SDK's PushManager (a vendor service, not rebuilt): startWork and
// stopWork only record whether push was started; isStarted() lets a test see it.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static volatile boolean started;

	public static void startWork(Context context, int loginType, String apiKey) {
		started = true;
	}

	public static void stopWork(Context context) {
		started = false;
	}

	public static boolean isStarted() {
		return started;
	}
}
