// Stand-in for ShareSDK's Platform (a vendor service, not rebuilt): share() sends nothing anywhere
// and reports onComplete to the listener, posted on the main looper, with the shared params.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	private static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Ignores its argument here; ShareSDK uses it to switch SSO authorization off or on.
	 */
	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Never reports onError or onCancel, unlike ShareSDK.
	 */
	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		final HashMap<String, Object> res = new HashMap<String, Object>(params.values);
		if (l == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onComplete(Platform.this, ACTION_SHARE, res);
			}
		});
	}

	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setShareType(int shareType) {
			values.put("shareType", shareType);
		}
	}
}
