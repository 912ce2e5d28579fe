package com.gallatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Static helpers shared by the screens: toasts, the one waiting dialog, the network state, sizes
 * and the MD5 of the login tokens.
 */
public class NetworkUtils {

	/** The waiting dialog now shown; only one is shown at a time. */
	private static volatile ProgressDialog progressDialog = null;

	private static Handler mainHandler = null;

	/** Runs r on the main thread, later. */
	private static synchronized void postToMain(Runnable r) {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(r);
	}

	/** Shows the string resource resId, as toast2 shows a text. */
	public static void toast(Context context, int resId, int duration) {
		if (context == null)
			return;
		toast2(context, context.getString(resId), duration);
	}

	/**
	 * Shows the text. A caller on a thread without a Looper has the toast shown from the main
	 * thread.
	 */
	public static void toast2(final Context context, final String text, final int duration) {
		if (context == null)
			return;
		if (Looper.myLooper() != null) {
			Toast.makeText(context, text, duration).show();
		} else {
			postToMain(new Runnable() {
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	/**
	 * Shows a waiting dialog with the string resource resId as its message. A dialog still shown
	 * from an earlier call is closed first, so stopProgressDialog closes the one shown.
	 */
	public static void startProgressDialog(final int resId, final Context context) {
		if (context == null)
			return;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			postToMain(new Runnable() {
				public void run() {
					startProgressDialog(resId, context);
				}
			});
			return;
		}
		stopProgressDialog();
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(resId));
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			progressDialog = dialog;
		} catch (RuntimeException e) {
			// The window is gone (the screen is finishing): nothing is shown.
			e.printStackTrace();
		}
	}

	/** Closes the dialog of startProgressDialog, if one is shown; any thread may call it. */
	public static void stopProgressDialog() {
		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog == null)
			return;
		try {
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (RuntimeException e) {
			// The screen that showed it is already gone.
			e.printStackTrace();
		}
	}

	/**
	 * The connected network: 0 none, 1 Wi-Fi, 2 mobile, 3 any other kind.
	 */
	public static int isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null)
			return 0;
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 1;
		case ConnectivityManager.TYPE_MOBILE:
			return 2;
		default:
			return 3;
		}
	}

	/**
	 * Whether a network can be used: 0 no network at all, -1 a network that is not connected,
	 * 1 a connected network of any kind (Wi-Fi, Ethernet or mobile data).
	 */
	public static int isNetworkAvailable2(Context context) {
		NetworkInfo info = network(context);
		if (info == null)
			return 0;
		return info.isConnected() ? 1 : -1;
	}

	/** The active network when it is connected, else null. */
	private static NetworkInfo activeNetwork(Context context) {
		NetworkInfo info = network(context);
		if (info == null || !info.isConnected())
			return null;
		return info;
	}

	/** The active network, connected or not, else null. */
	private static NetworkInfo network(Context context) {
		if (context == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return null;
		return cm.getActiveNetworkInfo();
	}

	/** Pixels to density-independent pixels, rounded. */
	public static int px2dip(Context context, int pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/** A size in bytes for people: "512B", "1.50KB", "20.00MB", "1.82GB". */
	public static String getHuamSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		if (size < 1024L)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** MD5 of the UTF-8 bytes of s, as 32 lowercase hex digits. */
	public static String md5(String s) {
		if (s == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0x0f, 16));
				hex.append(Character.forDigit(b & 0x0f, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
