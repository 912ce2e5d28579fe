/*
 * Holds three third-party application ID strings as public static constants for use elsewhere in
 * the app.
 */
package com.gallatia.router.services;

public class Contons {
	//微信ID
	public static final String weixin_appID = "WEIXIN_APP_ID";
	//微博ID
	public static final String weibo_appId = "WEIBO_APP_ID";
	//腾讯ID
	public static final String tencen_appId = "TENCENT_APP_ID";
}
