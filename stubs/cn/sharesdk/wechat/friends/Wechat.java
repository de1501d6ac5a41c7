// Stand-in for ShareSDK's WeChat friends platform (a vendor service, not rebuilt): its name.
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
