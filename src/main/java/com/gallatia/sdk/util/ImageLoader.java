package com.gallatia.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures for the file lists off the main thread.
 */
public class ImageLoader {
	/** Shared by all loaders, so a long list decodes a few pictures at a time. */
	private static ExecutorService executorService = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	public interface ImageCallBack {
		void imageLoaded(Bitmap bitmap);
	}

	/**
	 * Loads the picture at path (an http(s) URL or a file path) on a background thread, scaled to
	 * width x height when both are above 0. Then, on the handler's thread, sends the handler a
	 * message whose obj is the bitmap (null when it could not be read) and, for a bitmap, calls
	 * callBack.imageLoaded.
	 */
	public void loadDrawable(final String path, final int width, final int height,
			final ImageCallBack callBack, final Handler handler) {
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadBitmap(path, width, height);
				if (handler == null)
					return;
				handler.sendMessage(handler.obtainMessage(0, bitmap));
				if (bitmap != null && callBack != null) {
					handler.post(new Runnable() {
						public void run() {
							callBack.imageLoaded(bitmap);
						}
					});
				}
			}
		});
	}

	private static Bitmap loadBitmap(String path, int width, int height) {
		if (path == null)
			return null;
		try {
			byte[] data = null;
			if (path.startsWith("http://") || path.startsWith("https://")) {
				data = download(path);
				if (data == null)
					return null;
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			if (data != null)
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			else
				BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;

			// Decodes at the smallest power-of-two reduction that still covers the wanted size.
			int sample = 1;
			if (width > 0 && height > 0) {
				while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
					sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, opts)
					: BitmapFactory.decodeFile(path, opts);
			if (bitmap == null || width <= 0 || height <= 0)
				return bitmap;
			if (bitmap.getWidth() == width && bitmap.getHeight() == height)
				return bitmap;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (scaled != bitmap)
				bitmap.recycle();
			return scaled;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] download(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		InputStream in = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
			return out.toByteArray();
		} finally {
			if (in != null)
				in.close();
			conn.disconnect();
		}
	}
}
