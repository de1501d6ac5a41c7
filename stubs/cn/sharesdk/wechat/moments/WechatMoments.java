// Stand-in for ShareSDK's WeChat moments platform (a vendor service, not rebuilt): its name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
