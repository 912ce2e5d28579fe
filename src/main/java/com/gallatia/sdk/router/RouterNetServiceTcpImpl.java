/*
 * Sends each JSON-RPC request over a new TCP connection to a fixed local host and port. It reads
 * the reply until the peer closes the connection, and keeps the reply only when its id matches the
 * request's. setUrl does nothing, so the destination is always ROUTER_HOST:ROUTER_PORT.
 */
package com.gallatia.sdk.router;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述：TCP/IP网络实现类，用于路由网络接口的传输实现
 */
public class RouterNetServiceTcpImpl implements RouterNetService {
	private static final String ROUTER_HOST = "127.0.0.1";
	private static final int ROUTER_PORT = 8080;
	private Socket socket;
	InputStream ips=null;
	OutputStream ops=null;
	
	/**
	 * @描述 向路由器发送命令并接收返回的数据
	 * @param String
	 *            :待发送的内容
	 * @return 返回从路由器接收的内容
	 */
	public String socket_send(String content) {
		try {
			socket = new Socket(ROUTER_HOST, ROUTER_PORT); // 使用默认端口连接服务器建立连接
			ips = socket.getInputStream();
			ops = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		DataOutputStream dos = new DataOutputStream(ops); // 输出流
		System.out.println("Send:" + content.length() + " chars");
		try {
			// Both getBytes here and new String below use the platform default charset.
			dos.write(content.getBytes());
		} catch (IOException e) {

			e.printStackTrace();
		}
		int totalBytesRcvd = 0;
		byte[] bytesReceived = new byte[4096];
		int bytesRcvd = 0;
		try {
			// Reading ends only at end of stream, so the router must close its side. A full buffer
			// doubles: after 4096 bytes it grows to 8192.
			while ((bytesRcvd = ips.read(bytesReceived, totalBytesRcvd,
					bytesReceived.length - totalBytesRcvd)) != -1) {
				totalBytesRcvd += bytesRcvd;
				if (totalBytesRcvd == bytesReceived.length)
					bytesReceived = Arrays.copyOf(bytesReceived, bytesReceived.length * 2);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String returnstr = null;
		// If no bytes were read the result is null, which json_rpc_call treats as no reply.
		if (totalBytesRcvd == 0) {
			returnstr = null;
		} else {
			returnstr = new String(bytesReceived, 0, totalBytesRcvd);
			System.out.println("Received:" + totalBytesRcvd + " bytes");

			// 关闭流
			try {
				dos.close();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnstr;
	}

	@Override
	public JSONObject json_rpc_call(JSONObject inputJson) {
		if (inputJson == null) {
			return null;
		}
		String resp = socket_send(inputJson.toString());
		JSONObject respJson = null;
		if (resp == null || resp.equals("")) {
			return null;
		}

		try {
			respJson = new JSONObject(resp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 应答的id与请求不一致时丢弃
		try {
			// If either id is missing, getString throws, the catch runs, and the parsed reply is
			// kept.
			if (respJson != null && !respJson.getString("id").equals(inputJson.getString("id"))) {
				respJson = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return respJson;
	}

	@Override
	public void setUrl(String url) {
		
	}

}
