package com.gallatia.tcp.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.gallatia.remotefile2.FormatTransfer;

public class TcpClientSocket {
	private Socket socket = null;

	private InputStream ips = null;

	private OutputStream ops = null;
	/**
	 * Every receive() call reuses buf, so an array it returned earlier is overwritten by the next
	 * frame.
	 */
	byte[] buf = new byte[1024];
	/**
	 * 创建TCP Socket实例（作为Client端使用）
	 * 
	 * @param ip
	 *            服务器主机名（IP地址）
	 * @param port
	 *            服务器端口
	 * @throws Exception
	 */
	public TcpClientSocket(String ip, int port)
			throws Exception {
		socket = new Socket(ip, port);
		// TCP_NODELAY sends each small frame at once instead of holding it to batch with later
		// writes.
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		// 使用无缓冲区输入流（立即获取数据，无需等待缓冲区已满）
		ips = socket.getInputStream();

		// 使用无缓冲区输出流（立即发送数据，无需等待缓冲区已满）
		ops = socket.getOutputStream();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}
	/**
	 * 设置通讯超时时间（毫秒）
	 * 
	 * @param timeout
	 * @throws Exception
	 */
	public final void setSoTimeout(int timeout) throws Exception {
		socket.setSoTimeout(timeout);
	}

	/**
	 * 获取通讯超时时间（毫秒）
	 * 
	 * @throws Exception
	 */
	public final int getSoTimeout() throws Exception {
		return socket.getSoTimeout();
	}

	/**
	 * 取得TCP Socket实例
	 * 
	 * @return
	 */
	public final Socket getSocket() {
		return socket;
	}

	public final void send(byte[] bytes) throws IOException {
		ops.write(bytes);
		ops.flush();
	}
	/**
	 * 读取一帧：10字节帧头（第6、7字节为帧体长度）加帧体，结果放入buf
	 */
	public final byte[] receive() throws Exception {
		byte[] header= new byte[10];
		short len =0;
		// Reads until the whole 10-byte header is in; a read waits at most the socket's timeout
		// (SocketTimeoutException). If the server closed the connection, the socket is closed
		// too and null is returned.
		for (int n, got = 0; got < 10; got += n) {
			if ((n = ips.read(header, got, 10 - got)) < 0) {
				socket.close();
				return null;
			}
		}
		byte[] len_b = new byte[2];
		System.arraycopy(header, 6, len_b, 0, 2);
		len = FormatTransfer.hBytesToShort(len_b);
		// A length outside 1..1014 returns only the 10-byte header array, not buf.
		if(len<=0 || len >KIFileProtoDefine.FRAME_BODY_MAX_LENGTH){
			return header;
		}
		
		// Reads until the whole body is in, as for the header.
		byte[] body = new byte[len];
		for (int n, got = 0; got < len; got += n) {
			if ((n = ips.read(body, got, len - got)) < 0) {
				socket.close();
				return null;
			}
		}
		// Only the first 10+len bytes of buf belong to this frame. Later bytes are left from
		// earlier frames, so callers must use the length field.
		System.arraycopy(header, 0, buf, 0, 10);
		System.arraycopy(body, 0, buf, 10, len);
		
		return buf;
	}

	/**
	 * 关闭底层的TCP Socket
	 */
	public final void close() {
		try {
			ops.flush();
			ops.close();
			ips.close();
			if(socket.isClosed()){
				socket.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String args[]) throws Exception {
		TcpClientSocket s = new TcpClientSocket(args.length > 0 ? args[0] : "127.0.0.1", 30222); 
		s.send("xxaad中文".getBytes());
		System.out.println(new String(s.receive(),"utf-8"));
	}
}
