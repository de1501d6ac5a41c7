package com.norvivio.cleanser.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtils {

	/** The app's versionName, or "" when it cannot be read. */
	public static String getPackageVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
