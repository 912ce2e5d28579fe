package com.gallatia.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.gallatia.remotefile2.FileTransferPiece;
import com.gallatia.remotefile2.FileTransferTask;
import com.gallatia.sdk.router.KIServiceImpl;

import demo.playfile.sdk.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * A small local HTTP server through which a player opens a file that is not on the phone:
 * GET /smb=<url-encoded path> streams the file smb://<path> of a share (jcifs), and
 * GET /ki=<url-encoded path> streams a file of the router from outside, read through the file
 * relay (FileTransferPiece type 4). A Range header is honoured, so the player can seek.
 * It listens on FileUtil.ip:port and FileUtil.remoteIp:remotePort, one thread per request.
 */
public class PlayFileService extends Service {
	private static final String TAG = "PlayFileService";
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final int MAX_LINE = 8192;
	/**
	 * The relay tells transfers apart by task id; the transfer list uses the list positions, so
	 * each stream takes an id above them.
	 */
	private static final AtomicInteger streamTaskId = new AtomicInteger(0x10000);

	private final List<Listener> listeners = new ArrayList<Listener>();
	private final Set<Socket> clients = new HashSet<Socket>();
	private volatile boolean running = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startServer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startServer();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopServer();
		super.onDestroy();
	}

	/**
	 * Starts a listener for each address that has none running; a listener that could not bind
	 * is tried again on the next start.
	 */
	private void startServer() {
		synchronized (listeners) {
			running = true;
			startListener(FileUtil.ip, FileUtil.port);
			startListener(FileUtil.remoteIp, FileUtil.remotePort);
		}
	}

	private void startListener(String ip, int port) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			Listener listener = listeners.get(i);
			if (!listener.isAlive()) {
				listeners.remove(i);
			} else if (listener.ip.equals(ip) && listener.port == port) {
				return;
			}
		}
		Listener listener = new Listener(ip, port);
		listeners.add(listener);
		listener.start();
	}

	private void stopServer() {
		synchronized (listeners) {
			running = false;
			for (Listener listener : listeners) {
				listener.close();
			}
			listeners.clear();
		}
		synchronized (clients) {
			for (Socket client : clients) {
				closeQuietly(client);
			}
			clients.clear();
		}
	}

	/**
	 * Accepts connections on one address and answers each on its own thread.
	 */
	private class Listener extends Thread {
		final String ip;
		final int port;
		private volatile ServerSocket serverSocket;

		Listener(String ip, int port) {
			super("PlayFileService " + ip + ":" + port);
			this.ip = ip;
			this.port = port;
		}

		@Override
		public void run() {
			ServerSocket ss = null;
			try {
				ss = new ServerSocket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
			} catch (IOException e) {
				Log.e(TAG, "cannot listen on " + ip + ":" + port, e);
				closeQuietly(ss);
				return;
			}
			serverSocket = ss;
			if (!running) {
				closeQuietly(ss);
				return;
			}
			Log.i(TAG, "listening on " + ip + ":" + port);
			while (running && !ss.isClosed()) {
				final Socket client;
				try {
					client = ss.accept();
				} catch (IOException e) {
					break; // closed by onDestroy
				}
				synchronized (clients) {
					clients.add(client);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							handle(client);
						} catch (Exception e) {
							Log.e(TAG, "request failed", e);
						} finally {
							synchronized (clients) {
								clients.remove(client);
							}
							closeQuietly(client);
						}
					}
				}, "PlayFileService request").start();
			}
			closeQuietly(ss);
		}

		void close() {
			closeQuietly(serverSocket);
			interrupt();
		}
	}

	/**
	 * Reads the request line and headers, then answers GET or HEAD of /smb= or /ki=.
	 */
	private void handle(Socket client) throws IOException {
		client.setSoTimeout(60 * 1000);
		InputStream in = new BufferedInputStream(client.getInputStream());
		OutputStream out = new BufferedOutputStream(client.getOutputStream());

		String requestLine = readLine(in);
		if (requestLine == null || requestLine.length() == 0) {
			return;
		}
		String range = null;
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
				range = line.substring(colon + 1).trim();
			}
		}

		String[] parts = requestLine.split(" ");
		if (parts.length < 2) {
			sendError(out, 400, "Bad Request");
			return;
		}
		String method = parts[0].toUpperCase();
		String target = parts[1];
		Log.i(TAG, requestLine + (range != null ? " Range: " + range : ""));
		if (!method.equals("GET") && !method.equals("HEAD")) {
			sendError(out, 405, "Method Not Allowed");
			return;
		}
		boolean head = method.equals("HEAD");

		String path;
		try {
			if (target.startsWith("/smb=")) {
				path = URLDecoder.decode(target.substring(5), "UTF-8");
				serveSmb(path, range, head, out);
			} else if (target.startsWith("/ki=")) {
				path = URLDecoder.decode(target.substring(4), "UTF-8");
				serveRemote(path, range, head, out);
			} else {
				sendError(out, 404, "Not Found");
			}
		} catch (IllegalArgumentException e) {
			sendError(out, 400, "Bad Request"); // a malformed %-escape
		}
	}

	/**
	 * Streams smb://path; the path is given without the scheme, as the file items build it.
	 */
	private void serveSmb(String path, String range, boolean head, OutputStream out)
			throws IOException {
		String url = path.startsWith("smb://") ? path : "smb://" + path;
		SmbFile file;
		long total;
		try {
			file = new SmbFile(url);
			if (!file.exists() || file.isDirectory()) {
				sendError(out, 404, "Not Found");
				return;
			}
			total = file.length();
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + url, e);
			sendError(out, 404, "Not Found");
			return;
		}

		long[] r = answerRange(out, range, head, total, path);
		if (r == null) {
			return;
		}

		InputStream is = null;
		try {
			is = new SmbFileInputStream(file);
			long skip = r[0];
			while (skip > 0) {
				long n = is.skip(skip);
				if (n <= 0) {
					break;
				}
				skip -= n;
			}
			if (skip > 0) { // could not skip, read up to the start instead
				byte[] discard = new byte[BUFFER_SIZE];
				while (skip > 0) {
					int n = is.read(discard, 0, (int) Math.min(discard.length, skip));
					if (n < 0) {
						return;
					}
					skip -= n;
				}
			}
			byte[] buf = new byte[BUFFER_SIZE];
			long remaining = r[1] - r[0] + 1;
			while (remaining > 0) {
				int n = is.read(buf, 0, (int) Math.min(buf.length, remaining));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				remaining -= n;
			}
			out.flush();
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * Streams a file of the router through the relay: a type 4 piece asks the router for the
	 * file, connects to the relay and learns the size, then each read asks for the bytes at the
	 * position reached.
	 */
	private void serveRemote(String path, String range, boolean head, OutputStream out)
			throws IOException {
		int taskId = streamTaskId.getAndIncrement();
		FileTransferTask task = new FileTransferTask(KIServiceImpl.getUserId(),
				KIServiceImpl.getSysId(), taskId, 4, path, null);
		FileTransferPiece piece;
		try {
			piece = new FileTransferPiece(taskId, 0, task); // connects and exchanges info
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot reach " + path, e);
			sendError(out, 502, "Bad Gateway");
			return;
		}
		try {
			if (piece.getStatus() != FileTransferTask.STATUS_EXCHANGED || !piece.isConnected()) {
				Log.e(TAG, "cannot reach " + path + ", status " + piece.getStatus() + " error "
						+ piece.getError());
				sendError(out, 502, "Bad Gateway");
				return;
			}
			long total = task.getFileTotalSize();
			long[] r = answerRange(out, range, head, total, path);
			if (r == null) {
				return;
			}

			byte[] buf = new byte[BUFFER_SIZE];
			long position = r[0];
			long remaining = r[1] - r[0] + 1;
			while (remaining > 0) {
				int want = (int) Math.min(buf.length, remaining);
				// the piece reads at (what it has read so far + offset)
				long offset = position - piece.getPieceReadWriteSize();
				int n = piece.playFileOnlineRead(buf, offset, want);
				if (n <= 0) {
					Log.e(TAG, "read of " + path + " at " + position + " failed, error "
							+ piece.getError());
					break;
				}
				out.write(buf, 0, n);
				position += n;
				remaining -= n;
			}
			out.flush();
		} finally {
			try {
				if (piece.isConnected()) {
					piece.playFileOnlineClose();
				} else {
					piece.freeResource();
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "close of " + path + " failed", e);
			}
		}
	}

	/**
	 * The first range of a "bytes=" header as {start, end}, the whole file without a header (or
	 * with one that is not a byte range), null when the range lies beyond the file.
	 */
	static long[] parseRange(String range, long total) {
		long[] whole = new long[] { 0, total - 1 };
		if (range == null || !range.toLowerCase().startsWith("bytes=")) {
			return whole;
		}
		String spec = range.substring(6).trim();
		int comma = spec.indexOf(',');
		if (comma >= 0) {
			spec = spec.substring(0, comma).trim();
		}
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return whole;
		}
		long start;
		long end;
		try {
			String a = spec.substring(0, dash).trim();
			String b = spec.substring(dash + 1).trim();
			if (a.length() == 0) { // the last b bytes
				if (b.length() == 0) {
					return whole;
				}
				long suffix = Long.parseLong(b);
				if (suffix <= 0) {
					return null;
				}
				start = Math.max(0, total - suffix);
				end = total - 1;
			} else {
				start = Long.parseLong(a);
				end = b.length() == 0 ? total - 1 : Math.min(Long.parseLong(b), total - 1);
			}
		} catch (NumberFormatException e) {
			return whole;
		}
		if (start < 0 || start >= total || start > end) {
			return null;
		}
		return new long[] { start, end };
	}

	/**
	 * Answers the header for the asked range of the file path of total bytes, 416 when the range
	 * lies beyond it; returns the range whose bytes are to follow, null when none are (416 or HEAD).
	 */
	private static long[] answerRange(OutputStream out, String range, boolean head, long total,
			String path) throws IOException {
		long[] r = parseRange(range, total);
		if (r == null) {
			sendRangeNotSatisfiable(out, total);
			return null;
		}
		sendHeader(out, isByteRange(range), r[0], r[1], total, contentType(path));
		return head ? null : r;
	}

	private static boolean isByteRange(String range) {
		return range != null && range.toLowerCase().startsWith("bytes=");
	}

	private static void sendHeader(OutputStream out, boolean partial, long start, long end,
			long total, String contentType) throws IOException {
		StringBuilder sb = new StringBuilder();
		long length = total > 0 ? end - start + 1 : 0;
		if (partial) {
			sb.append("HTTP/1.1 206 Partial Content\r\n");
			sb.append("Content-Range: bytes ").append(start).append('-').append(end)
					.append('/').append(total).append("\r\n");
		} else {
			sb.append("HTTP/1.1 200 OK\r\n");
		}
		sb.append("Content-Type: ").append(contentType).append("\r\n");
		sb.append("Content-Length: ").append(length).append("\r\n");
		sb.append("Accept-Ranges: bytes\r\n");
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes("UTF-8"));
		out.flush();
	}

	private static void sendRangeNotSatisfiable(OutputStream out, long total) throws IOException {
		String s = "HTTP/1.1 416 Requested Range Not Satisfiable\r\n"
				+ "Content-Range: bytes */" + total + "\r\n"
				+ "Content-Length: 0\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(s.getBytes("UTF-8"));
		out.flush();
	}

	private static void sendError(OutputStream out, int code, String reason) throws IOException {
		byte[] body = (code + " " + reason + "\n").getBytes("UTF-8");
		String s = "HTTP/1.1 " + code + " " + reason + "\r\n"
				+ "Content-Type: text/plain\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(s.getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	private static String contentType(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase());
			if (type != null) {
				return type;
			}
		}
		return "application/octet-stream";
	}

	/**
	 * One header line without its CR LF, null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r' && line.size() < MAX_LINE) {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("UTF-8");
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
