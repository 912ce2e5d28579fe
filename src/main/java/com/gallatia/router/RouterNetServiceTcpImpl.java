/*
 * Sends a JSON-RPC request over a new TCP connection to a fixed local host and port on each call,
 * and reads until the peer closes. The reply is parsed, and it is dropped when its id differs from
 * the request's. setUrl does nothing here.
 */
package com.gallatia.router;

import com.gallatia.router.services.RouterNetService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RouterNetServiceTcpImpl implements RouterNetService{
	private static final String ROUTER_HOST ="127.0.0.1";
	private static final int ROUTER_PORT = 8080;
	private Socket socket;
	InputStream ips = null;
	OutputStream ops = null;

	/**
	 * Returns null when the connection fails or no bytes arrive. The buffer doubles whenever it
	 * fills, 4096 to 8192 and so on, and the bytes are decoded with the platform default charset.
	 */
	public String socket_send(String str){
		
		 try {
			 socket 	= new Socket(ROUTER_HOST, ROUTER_PORT);
			 ips= socket.getInputStream();
			 ops =socket.getOutputStream();
		 } catch (IOException e) {
		 	e.printStackTrace();
		 	return null;
		 } 			 
		 DataOutputStream dos = new DataOutputStream(ops);
		 try {
			dos.write(str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		  byte[] data= new byte[4096];
		  int totalBytesRcvd= 0;
		  int bytesRcvd=0;
		  try {
			while ((bytesRcvd = ips.read(data, totalBytesRcvd, data.length - totalBytesRcvd)) != -1) {
				totalBytesRcvd += bytesRcvd;
				if (totalBytesRcvd == data.length)
					data = Arrays.copyOf(data, data.length * 2);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		  if (totalBytesRcvd == 0)
		  {
			  return null;
		  }	 
		  String result = new String(data, 0, totalBytesRcvd);
		  try {
			dos.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		  return result;
	 }
	 
		@Override
		public JSONObject json_rpc_call(JSONObject req){
			if(req==null) 
				return null;
			JSONObject respJson=null;
			String jsonstring = req.toString();
			String result = this.socket_send(jsonstring);
			if(result==null||result.equals("")) return respJson;
			try {
				 respJson = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			} 	
			try {
				// A reply whose id differs from the request's is discarded. If either object lacks
				// an id, getString throws, the exception is caught, and the reply is kept.
				if(respJson != null && !respJson.getString("id").equals(req.getString("id"))) 
					respJson = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			return respJson;
		}

		@Override
		public void setUrl(String url) {
		}
}
