package com.gallatia.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the vendor's TCP file relay (file.transfer.example, port 30333; stubs/hosts
 * maps the name to 127.0.0.1), through which the phone moves files to and from the router's disks
 * from outside the LAN. Not rebuilt: the relay and the router behind it are played by this one
 * server, which reads and writes the disk folders under Stubs.DISK itself (the router path
 * /sda1/dir/file is Stubs.DISK/sda1/dir/file). One thread a connection.
 *
 * A frame is a 10-byte header, version(1) type(1) seq(4) len(2) encry(1) crc(1), big-endian, and
 * len bytes of body (at most 1014). Types: 0 data, 1 lost frame (send frame seq again), 2 request
 * the next window, 3 window end, 4 login {sysId, userId, ...} / 5 accepted, 6 file end (seq: one
 * past the last data frame), 7 file received, 8 current (send the window again from seq), 9 file
 * info / 10 its answer, 11 range read {offset, length} / 13 range end, 12 end of the range reads,
 * 14 range received. A window is 100 data frames.
 * The file info names the file: type 0 download {filePath, ops} answered {size, md5}, type 2 upload
 * {path, name, md5, size} answered {ops} (the folder path is made when missing), type 4 range
 * reads {filePath} answered {size}. Version 0
 * (no "version" in the file info: the tcp.test client) goes window by window, the receiver
 * answering each window end with 2; the later version (FileTransferPiece asks 2) streams the
 * windows, their ends only mark progress. An upload is kept in name.swap until its size and MD5
 * match, then takes its name; a new upload of the name resumes from what the swap file holds.
 */
public class FileRelayStub {
	public static final int PORT = 30333;
	static final int WINDOW = 100;
	static final int DATA = 1014;

	/**
	 * Once per JVM, also across Robolectric's class loaders: the relay keeps nothing in memory, so
	 * the copy already listening serves every test.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperty("gallatia.relay.started") != null) {
			return;
		}
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(Stubs.CLOUD_IP), PORT));
		System.setProperty("gallatia.relay.started", "true");
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket sock = server.accept();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								new Connection(sock).serve();
							}
						}, "FileRelayStub-connection");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}, "FileRelayStub");
		accept.setDaemon(true);
		accept.start();
	}

	static class Frame {
		byte version;
		byte type;
		int seq;
		byte[] body;
	}

	static class Connection {
		final Socket sock;
		DataInputStream in;
		OutputStream out;
		byte version;
		byte[] buf = new byte[DATA];

		// a download: the file, the offset it is sent from, its last frame and the end of the window sent
		RandomAccessFile raf;
		long ops;
		long size;
		int last;
		int windowTo;

		Connection(Socket sock) {
			this.sock = sock;
		}

		void serve() {
			try {
				sock.setSoTimeout(120 * 1000);
				in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				out = new BufferedOutputStream(sock.getOutputStream());
				Frame f = read();
				if (f == null || f.type != 4) {
					return;
				}
				version = f.version;
				JSONObject login = json(f);
				// the cloud issued the session; the relay only needs to know whose router it is
				if (login.optString("userId").isEmpty() || login.optString("sysId").isEmpty()) {
					return;
				}
				send(5, f.seq, null, 0);
				out.flush();
				do {
					f = read();
				} while (f != null && f.type == 4);
				if (f == null || f.type != 9) {
					return;
				}
				JSONObject info = json(f);
				version = (byte) info.optInt("version", 0);
				int type = info.optInt("type", -1);
				if (type == 0) {
					download(info);
				} else if (type == 2) {
					upload(info);
				} else if (type == 4) {
					rangeReads(info);
				} else {
					answerError("unknown transfer type " + type);
				}
			} catch (IOException e) {
				// the client went away
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
					sock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		void download(JSONObject info) throws IOException, JSONException {
			File file = disk(info.optString("filePath"));
			ops = info.optLong("ops", 0);
			if (!file.isFile() || ops < 0 || ops > file.length()) {
				answerError("no such file or offset: " + info.optString("filePath"));
				return;
			}
			size = file.length();
			last = (int) ((size - ops + DATA - 1) / DATA);
			windowTo = 0;
			JSONObject answer = new JSONObject();
			answer.put("size", size);
			answer.put("md5", md5(file));
			answer(answer);
			raf = new RandomAccessFile(file, "r");
			for (Frame f = read(); f != null && f.type != 7; f = read()) {
				if (f.type == 2) {
					do {
						int from = windowTo + 1;
						windowTo = Math.min(windowTo + WINDOW, last);
						sendFrames(from, windowTo);
					} while (version != 0 && windowTo < last);
				} else if (f.type == 1 && f.seq <= windowTo) {
					sendFrames(f.seq, f.seq);
				} else if (f.type == 8 && f.seq <= windowTo) {
					sendFrames(f.seq, windowTo);
				}
			}
		}

		/** Data frames from..to (frame n holds the bytes at ops + (n - 1) * DATA), then the window's end. */
		void sendFrames(int from, int to) throws IOException {
			for (int n = Math.max(from, 1); n <= to; n++) {
				long pos = ops + (long) (n - 1) * DATA;
				int len = (int) Math.min(DATA, size - pos);
				raf.seek(pos);
				raf.readFully(buf, 0, len);
				send(0, n, buf, len);
			}
			if (windowTo >= last) {
				send(6, last + 1, null, 0);
			} else {
				send(3, windowTo, null, 0);
			}
			out.flush();
		}

		void upload(JSONObject info) throws IOException, JSONException {
			File folder = disk(info.optString("path"));
			String name = info.optString("name");
			long total = info.optLong("size", -1);
			String md5 = info.optString("md5");
			if (name.isEmpty() || name.contains("/") || total < 0 || md5.isEmpty() || !folder.isDirectory() && !folder.mkdirs()) {
				answerError("cannot upload " + name + " to " + info.optString("path"));
				return;
			}
			File swap = new File(folder, name + ".swap");
			long done = swap.isFile() && swap.length() <= total ? swap.length() : 0;
			JSONObject answer = new JSONObject();
			answer.put("ops", done);
			answer(answer);
			OutputStream file = new BufferedOutputStream(new FileOutputStream(swap, done > 0));
			try {
				send(2, 1, null, 0);
				out.flush();
				TreeMap<Integer, byte[]> window = new TreeMap<Integer, byte[]>();
				int next = -1; // the seq of the next frame to write, known from the first window
				Frame end = null; // the window end waiting for the window's lost frames
				for (Frame f = read(); f != null; f = read()) {
					if (f.type == 0) {
						if (next < 0 || f.seq >= next) {
							window.put(f.seq, f.body);
						}
					} else if (f.type == 3 || f.type == 6) {
						end = f;
					} else {
						continue;
					}
					if (end == null) {
						continue;
					}
					if (next < 0 && !window.isEmpty()) {
						next = window.firstKey();
					}
					boolean whole = true;
					for (int seq = next; !window.isEmpty() && seq < window.lastKey(); seq++) {
						if (!window.containsKey(seq)) {
							whole = false;
							if (f == end) {
								send(1, seq, null, 0);
							}
						}
					}
					if (!whole) {
						out.flush();
						continue;
					}
					for (byte[] body : window.values()) {
						file.write(body);
					}
					next += window.size();
					window.clear();
					if (end.type == 3) {
						if (version == 0) {
							send(2, next, null, 0);
							out.flush();
						}
						end = null;
						continue;
					}
					file.close();
					if (swap.length() == total && md5(swap).equalsIgnoreCase(md5)) {
						File target = new File(folder, name);
						target.delete();
						if (swap.renameTo(target)) {
							send(7, end.seq, null, 0);
							out.flush();
							return;
						}
					}
					swap.delete();
					send(8, 1, null, 0); // start again from the first frame
					out.flush();
					return;
				}
			} finally {
				file.close();
			}
		}

		void rangeReads(JSONObject info) throws IOException, JSONException {
			File file = disk(info.optString("filePath"));
			if (!file.isFile()) {
				answerError("no such file: " + info.optString("filePath"));
				return;
			}
			size = file.length();
			JSONObject answer = new JSONObject();
			answer.put("size", size);
			answer(answer);
			raf = new RandomAccessFile(file, "r");
			for (Frame f = read(); f != null && f.type != 12; f = read()) {
				if (f.type != 11) {
					continue; // 14: the client has the range
				}
				JSONObject range = json(f);
				long end = Math.min(size, range.optLong("offset") + range.optLong("length"));
				int seq = 1;
				for (long pos = Math.max(0, range.optLong("offset")); pos < end; pos += DATA) {
					int len = (int) Math.min(DATA, end - pos);
					raf.seek(pos);
					raf.readFully(buf, 0, len);
					send(0, seq++, buf, len);
				}
				send(13, seq, null, 0);
				out.flush();
			}
		}

		/** The file info answer, with the version the client asked for. */
		void answer(JSONObject answer) throws IOException, JSONException {
			if (version != 0) {
				answer.put("version", version);
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			send(10, 1, body, body.length);
			out.flush();
		}

		void answerError(String error) throws IOException, JSONException {
			JSONObject answer = new JSONObject();
			answer.put("error", error);
			answer(answer);
		}

		Frame read() throws IOException {
			byte[] header = new byte[10];
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return null;
			}
			ByteBuffer h = ByteBuffer.wrap(header);
			Frame f = new Frame();
			f.version = header[0];
			f.type = header[1];
			f.seq = h.getInt(2);
			f.body = new byte[h.getShort(6) & 0xFFFF];
			in.readFully(f.body);
			return f;
		}

		void send(int type, int seq, byte[] body, int len) throws IOException {
			ByteBuffer h = ByteBuffer.allocate(10);
			h.put(version).put((byte) type).putInt(seq).putShort((short) len).put((byte) 0).put((byte) 0);
			out.write(h.array());
			if (len > 0) {
				out.write(body, 0, len);
			}
		}

		static JSONObject json(Frame f) throws JSONException {
			return new JSONObject(new String(f.body, StandardCharsets.UTF_8));
		}
	}

	/** The router's path /sda1/dir/file is Stubs.DISK/sda1/dir/file. */
	static File disk(String path) {
		return new File(Stubs.DISK, path);
	}

	static String md5(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				md.update(b, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte x : md.digest()) {
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}
}
