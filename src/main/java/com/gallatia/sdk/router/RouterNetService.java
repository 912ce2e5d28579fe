package com.gallatia.sdk.router;

import org.json.JSONObject;

public interface RouterNetService {

	/**
	 * @描述 设置服务地址
	 * @param String
	 *            :默认地址:RouterNetService.defaultRouterUrl
	 *            远程地址:RouterNetService.remoteControlUrl
	 */
	public abstract void setUrl(String url);

	/**
	 * @描述 RPC 调用
	 * @param JSONObject
	 *            :请求参数
	 * @return 返回值
	 */
	public JSONObject json_rpc_call(JSONObject inputJson);

	/** 路由器服务地址 **/
	public static final String defaultRouterUrl = "http://" + System.getProperty("gallatia.router.host", "192.168.169.1") + ":80/gallatia.cgi";
	/** 数据中心地址 **/
	public static final String remoteControlUrl = "http://www.router-service.example/routerFront/remoteControlFront";
}
