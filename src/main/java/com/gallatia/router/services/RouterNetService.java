/*
 * Extends the SDK's RouterNetService with a settable endpoint URL and a JSON-RPC call, and defines
 * a remote-control URL and a default router URL built from the gallatia.router.host property on
 * port 80.
 */
package com.gallatia.router.services;

import org.json.JSONObject;

public interface RouterNetService extends com.gallatia.sdk.router.RouterNetService{
    String remoteControlUrl = "http://www.vendor.example/vendorFront/remoteControlFront";
	String defaultRouterUrl = "http://" + System.getProperty("gallatia.router.host", "192.168.169.1") + ":" + "80" + "/gallatia.cgi";
	void setUrl(String url);
	public JSONObject json_rpc_call(JSONObject obj) ;
}
