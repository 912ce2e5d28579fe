package com.gallatia.base;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's update package.
 */
public class DownLoadManager {

	/**
	 * Downloads path to the external storage, under the last segment of its URL (update.apk when
	 * that is not a package name), setting pd's max to the length and its progress to the bytes
	 * received. Throws when the storage is not mounted or the server does not answer 200.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new IOException("External storage is not mounted");

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
			int length = conn.getContentLength();
			if (pd != null && length > 0)
				pd.setMax(length);

			String name = url.getPath();
			name = name.substring(name.lastIndexOf('/') + 1);
			if (!name.toLowerCase().endsWith(".apk"))
				name = "update.apk";
			File file = new File(Environment.getExternalStorageDirectory(), name);

			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				if (pd != null) {
					if (length <= 0)
						pd.setMax(total);
					pd.setProgress(total);
				}
			}
			fos.flush();
			return file;
		} finally {
			if (fos != null)
				fos.close();
			if (is != null)
				is.close();
			conn.disconnect();
		}
	}
}
