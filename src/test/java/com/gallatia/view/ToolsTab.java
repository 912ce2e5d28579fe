package com.gallatia.view;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatia.TestUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The way a user reaches a router settings screen: LAN login, the main screen, the tools tab, its entries. */
class ToolsTab {

	/**
	 * Logs in to the router, opens MainActivity_ with the host and r_session a LAN login gives it
	 * (it keeps them in the lan_session preferences and its status tab sets up the router service),
	 * clicks the tools tab and then each entry, and starts the screen the last entry asks for.
	 */
	static <T extends Activity> T open(Class<T> screen, int... entries) throws Exception {
		return open(Robolectric.buildActivity(MainActivity_.class, TestUtil.lanMain()).setup().get(), screen, entries);
	}

	/** Clicks the tools tab of main and then each entry, and starts the screen the last entry asks for. */
	static <T extends Activity> T open(MainActivity_ main, Class<T> screen, int... entries) throws Exception {
		main.findViewById(R.id.gj_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int entry : entries)
			main.findViewById(entry).performClick();
		// skips what the status tab's pollers may have started meanwhile
		Intent started;
		do {
			started = shadowOf(main).getNextStartedActivity();
			assertNotNull(screen.getSimpleName() + " started", started);
		} while (!started.getComponent().getClassName().equals(screen.getName()));
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Picks item index in the single-choice dialog the last click opened, and confirms it. */
	static void pick(int index) {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(index);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the dialog hands the button to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps item index in the single-choice dialog the last click opened, then cancels it. */
	static void cancel(int index) {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(index);
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the router stand-in, so that the app's router calls get no answer (the next TestUtil.lan() starts it again). */
	static void routerDown() {
		((Runnable) System.getProperties().remove("gallatia.router")).run();
	}

	/** Waits until the last waiting dialog (a ProgressDialog) that screen showed is closed. */
	static void progressCloses(final Activity screen) throws Exception {
		Dialog shown = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c != screen && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (c == screen && d instanceof ProgressDialog)
				shown = d;
		}
		assertNotNull("a waiting dialog shown", shown);
		final Dialog waiting = shown;
		TestUtil.waitFor("the waiting dialog closed", 15, new TestUtil.Condition() {
			public boolean holds() {
				return !waiting.isShowing();
			}
		});
	}
}
