// Stand-in for ShareSDK's Sina Weibo platform (a vendor service, not rebuilt): its name and params.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}
}
