package com.gallatia.sdk.router;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import com.gallatia.router.SSLSocketFactoryEx;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class RouterNetServiceHttpImpl implements RouterNetService {

	public RouterNetServiceHttpImpl()
	{
		super();
	}
	
	/**
	 * Field initializers run before this body, so the given URL replaces defaultRouterUrl; a null
	 * URL keeps the default.
	 */
	public RouterNetServiceHttpImpl(String url)
	{
		super();
		setUrl(url);
	}
	
	private String url = defaultRouterUrl;
	KIServiceImpl kiml = new KIServiceImpl();

	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		if(url != null)
			if(url.startsWith("http://"))
				this.url = url;
			else
				this.url = "http://" + url;
	}
	
	/**
	 * Registers http on port 80 and https on port 443 through SSLSocketFactoryEx over an empty key
	 * store, using a thread-safe connection manager, HTTP/1.1 and UTF-8. If any setup step throws,
	 * a default client is returned.
	 */
	protected static DefaultHttpClient DefaultKIHttpclient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();

		}
	}
	
	/**
	 * Posts the content as UTF-8 JSON with a new client on each call. Any status other than 200, a
	 * timeout or an I/O failure is printed and gives null.
	 */
	public static String http_post_req(String url, String content) {
		DefaultHttpClient httpclient = DefaultKIHttpclient();
		HttpPost httpPost;

		try {
			String body = null;
			// Allows 30 s to get a pooled connection, 30 s to connect and 60 s between reads.
			ConnManagerParams.setTimeout(httpclient.getParams(), 30 * 1000L);
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
					30 * 1000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(),
					60 * 1000);
			httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");

			StringEntity entity = new StringEntity(content, "UTF-8");
			httpPost.setEntity(entity);
			try {
				synchronized (httpclient) {
					HttpResponse response = httpclient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity resEntity = response.getEntity();
						if (resEntity != null) {
							body = EntityUtils.toString(response.getEntity());
						}

					} else {
						System.out.println("请求服务器失败，错误代码为："
								+ response.getStatusLine().getStatusCode());
					}
				}
				return body;
			} catch (ConnectTimeoutException e) {
				System.out.println("与服务器建立连接超时");
			} catch (SocketTimeoutException e) {
				System.out.println("从服务器获取响应数据超时");
			} catch (NoHttpResponseException e) {
				System.out.println("无服务器响应");
			} catch (IOException e) {
				System.out.println("没有网络");
			}

		} catch (UnsupportedEncodingException e1) {
			System.out.println("UnsupportedEncodingException异常");
		}
		return null;
	}
	
	/**
	 * Takes an explicit URL. Null input, a failed post or a body that is not JSON all give null.
	 */
	public static JSONObject json_rpc_call(String url, JSONObject rpc_json) {
		if (rpc_json == null) {
			return null;
		}
		String rpc_str = rpc_json.toString();
		JSONObject resp_json = null;
		String tmp = http_post_req(url, rpc_str);
		if (tmp != null) {
			try {
				resp_json = new JSONObject(tmp);
			} catch (JSONException e) {
				System.out.println("异常22222222");
			}
		}
		return resp_json;
	}
	

	/**
	 * A true isRemote key sends the request to remoteControlUrl and keeps sessionId, deviceSysId
	 * and userId for polling. A missing or false key posts to this.url. The routing keys are sent
	 * along with the request.
	 */
	public JSONObject json_rpc_call(JSONObject rpc_json)
	{
		if (rpc_json == null) {
			return null;
		}
		
		boolean isRemote=false;
		String url = this.url;
		String sessionId = null;
		String deviceSysId = null;
		String userId=null;

		try
		{
			isRemote=rpc_json.getBoolean("isRemote");
		}
		catch(JSONException e1)
		{
			e1.printStackTrace();
		}
		
		if (isRemote) {
			url=RouterNetService.remoteControlUrl;
			try {
				sessionId = rpc_json.getString("sessionId");
				
				deviceSysId = rpc_json.getString("deviceSysId");
				userId=rpc_json.getString("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		String rpc_str = rpc_json.toString();
		JSONObject resp_json = null;
		Log.i("http", "url==" + url);
		String body = http_post_req(url, rpc_str);
		Log.i("http", "body-->" + (body != null ? body.length() : 0));
		// The remote body only carries result.remoteId; the real reply comes from polling, and a
		// body without a remoteId gives null.
		if (isRemote&&body!=null) {
			String remoteId=null;
			JSONObject js;
			try {
				js = new JSONObject(body);
				JSONObject obj=js.getJSONObject("result");
				remoteId=obj.getString("remoteId");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			resp_json=json_get_remote_callback(sessionId, deviceSysId, remoteId,userId);
			
		} 
		else
		{
			Log.i("http", "body -> "+(body != null ? body.length() : 0));
			if (body != null) {
				try {
					resp_json = new JSONObject(body);
				} catch (JSONException e) {
					System.out.println("异常1111111");
				}
			}
		}
		return resp_json;
	}
	
	/**
	 * Polls once per second and stops on a reply with no error, an error other than 516, or an
	 * unparseable reply; a null post is retried. count reaches 61 after the 61st try, which ends
	 * the loop.
	 */
	public JSONObject json_get_remote_callback(String sessionId, String deviceSysId, String remoteId,String userId) {
		JSONObject getResultJson = null;
		JSONObject getRemoteResultCmdJson = new JSONObject();
		
		JSONObject params = new JSONObject();
		int count=0;
		try {
			params.put("remoteId", remoteId);
			getRemoteResultCmdJson.put("id", "1");
			getRemoteResultCmdJson.put("method", "getRemoteResult");
			getRemoteResultCmdJson.put("sessionId", sessionId);
			getRemoteResultCmdJson.put("deviceSysId", deviceSysId);
			getRemoteResultCmdJson.put("params", params);
			getRemoteResultCmdJson.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		String str = null;
		while(true)
		{
				str = http_post_req(remoteControlUrl, getRemoteResultCmdJson.toString());
				if(str!=null)
				{	
					JSONObject strJson;
					try
					{
						strJson = new JSONObject(str);
						// isNull is true both for an absent key and for a JSON null, and either
						// one ends polling.
						if(!strJson.isNull("error"))
						{
							if(strJson.getInt("error")==516)
							{
								// 516: 结果尚未就绪，等待后重试
							}
							else
								break;
						}
						else
							break;
					} catch (JSONException e)
					{
						e.printStackTrace();
						break;
					}
					
				}	
				count++;
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if(count>60)
					{
						break;
					}
			
		}
		// Only the last reply counts: null gives null, and if the limit is hit while still
		// waiting, the 516 reply itself is returned.
		if(str == null)
		{
			return null;
		}
		try
		{
			 getResultJson =new JSONObject(str);
		} catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		return getResultJson;	
	}
	
}
