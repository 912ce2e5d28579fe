/*
 * Builds the multipart/form-data body by hand: the part header that names the file, then the
 * file's bytes, then the closing boundary, all written to the connection's output stream. The
 * response body is read back only when the server answers 200.
 */
package com.gallatia.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sends a file to a server as a multipart/form-data POST.
 */
public class UploadUtil {
	private static final int TIME_OUT = 10 * 1000;
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * Posts the file as the form part "file" to requestURL. Returns the response body when the
	 * server answers 200, or null when the upload failed (so the caller keeps the file).
	 */
	public static String uploadFile(File file, String requestURL) {
		if (file == null || !file.exists())
			return null;
		// A fresh random boundary is made for each call, and the same string must appear in the
		// Content-Type header and in every marker of the body.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL url = new URL(requestURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			StringBuilder head = new StringBuilder();
			head.append(PREFIX).append(boundary).append(LINE_END);
			head.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			head.append("Content-Type: application/octet-stream").append(LINE_END);
			// The blank line ends the part's headers; without it, the server would read the file's
			// first bytes as headers.
			head.append(LINE_END);
			dos.write(head.toString().getBytes("UTF-8"));

			in = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int len;
			while ((len = in.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			// Setting in to null keeps the finally block from closing the file again, and frees
			// the variable for the response stream.
			in.close();
			in = null;

			// This CRLF ends the file data; the closing marker is "--", the boundary, then "--".
			dos.write(LINE_END.getBytes("UTF-8"));
			dos.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			dos.flush();
			dos.close();

			// Asking for the response code sends the request and waits for the answer; a non-200
			// answer returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = in.read(bytes)) != -1) {
				body.write(bytes, 0, len);
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
