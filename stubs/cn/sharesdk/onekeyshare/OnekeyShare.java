// Stand-in for ShareSDK's OnekeyShare (a vendor service, not rebuilt): show() opens no platform
// picker and sends nothing; it shares the set params through the platform named "OnekeyShare",
// which reports onComplete to the callback on the main looper.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	public static final String PLATFORM_NAME = "OnekeyShare";

	private final Platform.ShareParams params = new Platform.ShareParams();
	private PlatformActionListener callback;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		params.setTitle(title);
	}

	public void setText(String text) {
		params.setText(text);
	}

	public void setImageUrl(String imageUrl) {
		params.setImageUrl(imageUrl);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		Platform platform = ShareSDK.getPlatform(PLATFORM_NAME);
		platform.setPlatformActionListener(callback);
		platform.share(params);
	}
}
