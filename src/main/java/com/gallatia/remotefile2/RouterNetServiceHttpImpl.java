package com.gallatia.remotefile2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterNetServiceHttpImpl {

	public static final String remoteControlUrl = "http://www.router-cloud.example/cloudFront/remoteControlFront";
	private String url = "http://" + System.getProperty("gallatia.router.host", "192.168.169.1") + ":80/device.cgi";

	public RouterNetServiceHttpImpl() {
	}

	public RouterNetServiceHttpImpl(String url) {
		this.setUrl(url);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		if (url == null){
			return;
		}
		if (url.startsWith("http://")){
            this.url = url;
        }else{
            this.url = "http://" + url;
        }
	}


	/**
	 * Registers http on 80 and https on 443 behind a thread-safe connection manager with HTTP/1.1
	 * and UTF-8. If any step throws, a plain DefaultHttpClient without these settings is returned
	 * instead.
	 */
	protected static DefaultHttpClient DefaultKIHttpclient() {

		DefaultHttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			client = new DefaultHttpClient();
		}

		return client;
	}

	/**
	 * A new client is built on each call. Returns the response text only for status 200 with an
	 * entity. Any other status, a timeout, or an I/O or encoding failure prints a message and
	 * returns null.
	 */
	public static String http_post_req(String url, String body) {
		String bodyRet = null;

		DefaultHttpClient httpClient = DefaultKIHttpclient();

		try {
			// Allows 30 s to obtain a pooled connection and 30 s to connect. After 60 s of read
			// inactivity a SocketTimeoutException is raised.
			ConnManagerParams.setTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			StringEntity se = new StringEntity(body, "UTF-8");
			httpPost.setEntity(se);
			try {
				synchronized (httpClient) {
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							bodyRet = EntityUtils.toString(response.getEntity());
						}
					} else {
						System.out.println("请求服务器失败，错误代码为：" + response.getStatusLine().getStatusCode());
					}
				}
			} catch (ConnectTimeoutException e) {
				System.out.println("与服务器建立连接超时");
			} catch (SocketTimeoutException e) {
				System.out.println("从服务器获取响应数据超时");
			} catch (NoHttpResponseException e) {
				System.out.println("无服务器响应");
			} catch (IOException e) {
				System.out.println("没有网络");
			}
		} catch (UnsupportedEncodingException e) {
			System.out.println("UnsupportedEncodingException异常");
		}

		return bodyRet;
	}


	/**
	 * Returns null for a null request, for no reply, and for a reply that is not a JSON object.
	 */
	public static JSONObject json_rpc_call(String url, JSONObject req) {
		JSONObject json_body = null;

		if (req != null){
			String body = http_post_req(url, req.toString());
			if (body != null) {
				try {
					json_body = new JSONObject(body);
				} catch (JSONException e) {
					System.out.println("异常22222222");
				}
			}
		}

		return json_body;
	}


	/**
	 * The request flags are read from req itself, and req is forwarded unchanged. A missing or
	 * unreadable isRemote is printed and treated as local. For a remote call, the id reads stop at
	 * the first missing key, leaving that id and the later ones null.
	 */
	public JSONObject json_rpc_call(JSONObject req) {
		JSONObject json_body = null;
		boolean isRemote = false;
		String sessionId = null;
		String deviceId = null;
		String userId = null;
		String reqUrl = url; // a remote request goes to the cloud without changing the device url

		if (req != null) {
			try {
				isRemote = req.getBoolean("isRemote");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (isRemote) {
				reqUrl = remoteControlUrl;

				try {
					sessionId = req.getString("sessionId");
					deviceId = req.getString("deviceSysId");
					userId = req.getString("userId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			String body = http_post_req(reqUrl, req.toString());

			System.out.println("body-->" + body);

			// A remote reply without result.remoteId returns null. Otherwise the returned object
			// is the polled result, not this first reply.
			if (isRemote && body != null) {
				String remoteId = null;
				try {
					JSONObject json = new JSONObject(body);
					remoteId = json.getJSONObject("result").getString("remoteId");
				} catch (JSONException e) {
					e.printStackTrace();
					return json_body;
				}
				json_body = json_get_remote_callback(sessionId, deviceId, remoteId, userId);
			} else {
				System.out.println("body -> " + body);
				if (body != null) {
					try {
						json_body = new JSONObject(body);
					} catch (JSONException e) {
						System.out.println("异常1111111");
					}
				}

			}
		}
		return json_body;
	}


	/**
	 * The poll request reuses the caller's session, device and user ids with method
	 * getRemoteResult and the given remoteId.
	 */
	public JSONObject json_get_remote_callback(String sessionId, String deviceSysId, String remoteId, String userId) {
		JSONObject json_body = null;
		JSONObject cbjson = new JSONObject();
		JSONObject params = new JSONObject();

		int count = 0;

		try {
			params.put("remoteId", remoteId);
			cbjson.put("id", "1");
			cbjson.put("method", "getRemoteResult");
			cbjson.put("sessionId", sessionId);
			cbjson.put("deviceSysId", deviceSysId);
			cbjson.put("params", params);
			cbjson.put("userId", userId);

			String result = null;
			// poll once a second while the server answers error 516, at most about a minute
			while (true) {
				result = http_post_req(remoteControlUrl, cbjson.toString());
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// Stops on any parseable reply whose error is absent or not 516. It also
						// stops when error is present but not an int, because getInt then throws
						// into the catch below.
						if (!(!json.isNull("error") && json.getInt("error") == 516)) {
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
				}
				count++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// count rises after each failed or 516 attempt, so the loop ends after the 61st
				// such attempt, about 61 s of sleeping. An interrupted sleep is printed and
				// polling goes on.
				if (count > 60) {
					break;
				}
			}

			// The last reply is returned even if it still reports 516. The result is null if the
			// final post failed or its reply did not parse.
			if (null != result) {
				try {
					json_body = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json_body;
	}
}
