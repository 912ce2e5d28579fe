package com.gallatia.sdk.logutil;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The usage log of the user-experience programme. Each entry is one line of log.txt in the app's
 * external cache folder, which MainActivity uploads and then deletes:
 * time, kind, screen and the method that wrote it, separated by tabs.
 */
public class Log {
	private static final String TAG = "gallatia";

	/**
	 * Appends one entry to log.txt; nothing is written unless the user opted in. kind: 0 an action
	 * of the user, 1 the start (automatic login) failed, 2 a request to the router or the cloud
	 * failed.
	 */
	public static synchronized void writeLogInfo(Context context, boolean optedIn, int kind) {
		if (!optedIn || context == null)
			return;
		File dir = context.getExternalCacheDir();
		if (dir == null)
			return;
		if (!dir.exists() && !dir.mkdirs())
			return;

		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
				+ "\t" + kind
				+ "\t" + context.getClass().getSimpleName()
				+ "\t" + callerMethod() + "\n";
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(new File(dir, "log.txt"), true), "UTF-8");
			out.write(line);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** A debug line in the system log. */
	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	/** Class and method of the first frame outside this class, e.g. "MainActivity.setTabSelection". */
	private static String callerMethod() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		boolean inLog = false;
		for (StackTraceElement e : stack) {
			if (Log.class.getName().equals(e.getClassName())) {
				inLog = true;
			} else if (inLog) {
				String cls = e.getClassName();
				return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
			}
		}
		return "";
	}
}
