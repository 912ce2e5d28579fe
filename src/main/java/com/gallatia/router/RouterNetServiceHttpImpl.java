/*
 * Sends JSON request bodies by HTTP POST and turns the replies into JSONObjects. http_post_req
 * returns the response body only for status 200 and null otherwise. The static json_rpc_call posts
 * to a given URL. The instance json_rpc_call posts to the router URL held by this object, or, for
 * requests flagged isRemote, to the remote-control endpoint, and then polls
 * json_get_remote_callback with the returned remoteId. Failures are reported by returning null,
 * not by throwing.
 */
package com.gallatia.router;

import android.util.Log;

import com.gallatia.router.services.RouterNetService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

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

public class RouterNetServiceHttpImpl implements RouterNetService{
	/**
	 * Defaults to a CGI path on port 80 of the host named by the system property
	 * gallatia.router.host, falling back to a built-in host when the property is unset.
	 */
	private String url = "http://" + System.getProperty("gallatia.router.host", "192.168.169.1") + ":80/gallatia.cgi";
	public RouterNetServiceHttpImpl(){
	}
	public RouterNetServiceHttpImpl(String url_){
		setUrl(url_);
	}
	public String getUrl() {
		return url;
	}
	@Override
	public void setUrl(String url) {
		if (null == url)
			return;
		
		if (url.startsWith("http://"))
			this.url = url;
		else 
			this.url = "http://"+url;
	}
	/**
	 * Registers plain sockets for http on port 80 and the SSLSocketFactoryEx built over an empty,
	 * freshly loaded keystore for https on port 443, with the browser-compatible hostname
	 * verifier. Any exception during setup falls back to a default DefaultHttpClient.
	 */
	protected static DefaultHttpClient DefaultKIHttpclient() {
        DefaultHttpClient ret = null;
        try {
        	KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());  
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
              
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);  
  
            ret = new DefaultHttpClient(ccm, params); 
        } catch (Exception e) {
        	ret = new DefaultHttpClient();
        }
        return ret;
    }
	/**
	 * HTTP Post 会出现的异常
	 * UnsupportedEncodingException：不支持的编码异常，由于字符的编码方式不同会出现这个异常，此处无这种可能性
	 * IOException：没有连接
	 * 
	 * ConnectTimeoutException: 连接超时异常
	 * SocketTimeoutException: 读超时异常
	 * @param url
	 * @param jsonString
	 * @return
	 */
	    public static String http_post_req(String url, String jsonString){
	    	String httppost_ret_string = null; 
	    	// A new client and connection manager are built on every request, so no connections
	    	// are reused across calls.
	    	DefaultHttpClient httpClient = DefaultKIHttpclient();
	    	HttpResponse response = null;
	    	
	        // Timeouts are in milliseconds: 30 s to obtain a pooled connection, 30 s to connect,
	        // and 60 s of read inactivity.
	        try {
		        /**从连接池获取连接超时*/    
		        ConnManagerParams.setTimeout(httpClient.getParams(), 30000);    
		        /**连接超时*/    
		        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);    
		        /**读取超时*/    
		        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000); 
	        		            
	        	HttpPost httpPost = new HttpPost(url);
	        	httpPost.addHeader("Content-Type", "application/json"); 
	            // The body is encoded as UTF-8, matching the content charset set on the client
	            // parameters.
	            StringEntity se = new StringEntity(jsonString,"UTF-8");  
	            httpPost.setEntity(se);  
	            //执行请求  
	            try {
	            	synchronized(httpClient){	
	            		response = httpClient.execute(httpPost);
	            		// Only status 200 with an entity yields a string; any other status is
	            		// printed and the method returns null.
	            		if(response.getStatusLine().getStatusCode() ==HttpStatus.SC_OK){//WebService调用成功  
	                        HttpEntity entity = response.getEntity();  
	                        if(entity!=null){  
	                    		httppost_ret_string = EntityUtils.toString(response.getEntity());
	                        } 
	                    }else{  
	                        System.out.println("请求服务器失败，错误代码为："+ response.getStatusLine().getStatusCode());  
	                    } 
	            	}
	            } catch (ConnectTimeoutException e) {
	            	// These specific catches must come before IOException because each is a
	            	// subclass of it. Every exception path leaves the result null.
	            	System.out.println("与服务器建立连接超时");
	            } catch (SocketTimeoutException e) {
		        	System.out.println("从服务器获取响应数据超时");
				} catch (NoHttpResponseException e) {
					System.out.println("无服务器响应");
				} catch (IOException e) {
					System.out.println("没有网络");
				}      
	        } catch(UnsupportedEncodingException e){  
	        	System.out.println("UnsupportedEncodingException异常");
	        }
	        
			return httppost_ret_string;//异常返回空
	    }
	    
		/**
		 * JSONObject http_post_req执行JSON的RPC请求
		 * 可能出现的异常：HTTP请求异常，JSONException异常
		 * @param nt_url
		 * @param req
		 * @return
		 */
		public static JSONObject json_rpc_call(String nt_url,JSONObject req){
			// A null request returns null with no network I/O. A null or unparsable body also
			// yields null.
			String httppost_ret_string;//HTTP返回的字符串
			JSONObject httppost_ret_json = null;//HTTP返回的JSON
			if(req==null) 
				return null;
			String reqJsonString = req.toString();
			httppost_ret_string =http_post_req(nt_url,reqJsonString);//如果有异常返回NULL，因为有异常所以不会执行第二个
			if(httppost_ret_string!=null)
			try {
				httppost_ret_json = new JSONObject(httppost_ret_string);
			} catch (JSONException e) {
				System.out.println("异常22222222");
			}
			return httppost_ret_json;
		}		
		/**
		 * JSONObject http_post_req执行JSON的RPC请求
		 * 可能出现的异常：HTTP请求异常，JSONException异常
		 * @param req
		 * @return
		 */
		@Override
		public JSONObject json_rpc_call(JSONObject req){
			// Overrides the interface call using this instance's URL unless the request itself
			// asks for remote routing.
			JSONObject result = null;
			String url = this.url;
			boolean isRemote = false;
			String sessionId = null;
			String remoteSysId = null;
			String userId = null;
			if(req == null)
				return null;
			try{
				// getBoolean throws when isRemote is absent, and the empty catch turns that into a
				// plain local call. If isRemote is true but a later field is missing, the URL
				// stays switched and the missing values stay null.
				isRemote = req.getBoolean("isRemote");	
				if(isRemote){
					url = "http://www.vendor.example/vendorFront/remoteControlFront";
					sessionId = req.getString("sessionId");
					remoteSysId = req.getString("deviceSysId");
					userId = req.getString("userId");
				}
				
			
			}catch(JSONException e){}
			String reqJsonString = req.toString();
			String httppost_ret_string  =http_post_req(url,reqJsonString);//如果有异常返回NULL，因为有异常所以不会执行第二个
			Log.i("http", "url==" + url);
			Log.i("http", "body-->" + httppost_ret_string);
			// For remote calls the first reply only carries result.remoteId. The real answer is
			// fetched by polling, and a reply without result or remoteId gives null.
			if(isRemote && httppost_ret_string!=null){
				String remoteId;
				try {
					JSONObject httppost_ret_json = new JSONObject(httppost_ret_string);
					JSONObject res = httppost_ret_json.getJSONObject("result");
					remoteId = res.getString("remoteId");
					result = json_get_remote_callback(sessionId,remoteSysId,remoteId,userId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(httppost_ret_string!=null)
				try {
					result = new JSONObject(httppost_ret_string);
				} catch (JSONException e) {
					System.out.println("异常1111111");
				}
			return result;
		}	
		/**
		 * 远程控制，如果路由器不在线则采用轮询方式获取回调函数结果，轮询时间间隔为1s
		 * 
		 * @return
		 */
		public JSONObject json_get_remote_callback(String sessionId,String remoteSysId,String remoteId,String userId){
			// Retries when the post returns null or the reply's error field equals 516, sleeping 1
			// s between tries. count becomes k after the k-th retry and the loop continues while
			// count <= 60, so at most 61 posts are made. After the last one, that reply is parsed
			// and returned even if it is still an error. An error value that is not an int makes
			// getInt throw, which stops polling.
			JSONObject ret = null;
			int count = 0;
			JSONObject cbjson = new JSONObject();
			JSONObject params = new JSONObject();
			try {
				params.put("remoteId", remoteId);
				// The polling envelope uses the fixed id "1", no jsonrpc field, and carries the
				// session, device and user at the top level.
				cbjson.put("id", "1");
				cbjson.put("method", "getRemoteResult");
				cbjson.put("sessionId", sessionId);
				cbjson.put("deviceSysId", remoteSysId);
				cbjson.put("params", params);
				cbjson.put("userId", userId);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return ret;
			}
			String httppost_ret_string;
			do{
				httppost_ret_string = http_post_req("http://www.vendor.example/vendorFront/remoteControlFront",cbjson.toString());
				boolean retry = httppost_ret_string == null;
				if(httppost_ret_string != null)
					try {	
						JSONObject Json = new JSONObject(httppost_ret_string);
						// 错误码516时继续轮询
						if(!Json.isNull("error"))
							if(Json.getInt("error") == 516)
								retry = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				if(retry){
					count++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else
					break;
			}while(count <= 60);	
			if(httppost_ret_string != null)
				try {
					ret = new JSONObject(httppost_ret_string);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return ret;
		}
}
