package com.gallatia.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallatia.TestUtil;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests of the backup tools (jobs 26-29) share besides ToolsTab: the main screen kept for
 * later steps, waiting while the main looper's clock runs, toasts, threads still at work, and
 * removing what a test left on the disks.
 */
class BackupScreens {

	/** MainActivity_ as a LAN login opens it (as ToolsTab.open does), its controller kept. */
	static ActivityController<MainActivity_> main() throws Exception {
		return Robolectric.buildActivity(MainActivity_.class, TestUtil.lanMain()).setup();
	}

	/** cond, checked while the main looper's clock runs on: the screens poll with postDelayed. */
	static TestUtil.Condition clockRunning(final TestUtil.Condition cond) {
		return () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.holds();
		};
	}

	/** Whether the latest toast shows the string resId. */
	static boolean toast(int resId) {
		return TestUtil.app().getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	/** True while a thread other than this one runs code of c (a listing, a copy). */
	static boolean busy(Class<?> c) {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (e.getKey() != Thread.currentThread())
				for (StackTraceElement frame : e.getValue())
					if (frame.getClassName().startsWith(c.getName()))
						return true;
		return false;
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}
}
