/*
 * Thin static helpers that show a short Android toast, either from a text string or from a string
 * resource id.
 */
package com.norvivio.cleanser.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	
	public static void showText(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showText(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
	}

}
