/*
 * Tests the web-backed info pages: messages, official site, help and user experience, with WebView
 * replaced by ShadowScriptingWebView. The messages page's back runs a javascript:phone_back
 * script, and the shadow posts pageAnswer to the page's "stub" bridge on the main looper;
 * pageAnswered then idles that looper so the answer runs before the assertions. pageAnswer is
 * static and shared across tests, so the test that sets it resets it to null in finally.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.gallatia.TestUtil;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Job 31: the messages, official site, help and user experience pages load, and back closes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoPagesTest.ShadowScriptingWebView.class)
public class InfoPagesTest {

	/**
	 * A WebView as the platform's treats loadUrl("javascript:..."): the script runs in the page
	 * shown, which stays the WebView's URL (Robolectric's takes the script for the new URL). The
	 * messages page answers phone_back with pageAnswer through the "stub" bridge, once the main
	 * thread is free (null: no answer).
	 */
	@Implements(WebView.class)
	public static class ShadowScriptingWebView extends ShadowWebView {
		/**
		 * Read at each load; null means the page never answers.
		 */
		static String pageAnswer;
		/**
		 * Last URL loaded that was not a script; returned by getUrl.
		 */
		private String page;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			// The superclass still records every URL, scripts included, as the last loaded one, so
			// loaded must be read before a back click sends phone_back.
			super.loadUrl(url);
			if (!url.startsWith("javascript:"))
				page = url;
			// Copied at load time, so the posted lambda uses this value even if pageAnswer is
			// reset before it runs.
			final String answer = pageAnswer;
			// Only phone_back scripts get an answer, delivered through the bridge registered as
			// "stub", cast to GetMessageActivity.JsToJava.
			if (url.startsWith("javascript:phone_back(") && answer != null)
				new Handler(Looper.getMainLooper()).post(
						() -> ((GetMessageActivity.JsToJava) getJavascriptInterface("stub")).jsMethod(answer));
		}

		@Override
		@Implementation
		protected String getUrl() {
			return page;
		}
	}

	static String loaded(Activity page, int webView) {
		return shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl();
	}

	/** Whether the page shows the text of the string resource text. */
	static boolean shows(Activity page, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds any view in the window whose text contains the resource's string.
		page.getWindow().getDecorView().findViewsWithText(found, page.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** Lets the main thread run while the messages page answers back. */
	static void pageAnswered() {
		// 100 ms of looper time lets the answer posted by loadUrl run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void messagesBackWaitsForThePagesAnswer() throws Exception {
		TestUtil.lan();
		GetMessageActivity_ messages = Robolectric.buildActivity(GetMessageActivity_.class).setup().get();
		// a message is open: the page goes back to its list itself
		ShadowScriptingWebView.pageAnswer = "false";
		try {
			messages.findViewById(R.id.btn_getmessage_back).performClick();
			pageAnswered();
			// With "false" the page handles back itself, so the screen stays open.
			assertFalse(messages.isFinishing());
			ShadowScriptingWebView.pageAnswer = "true";
			messages.findViewById(R.id.btn_getmessage_back).performClick();
			pageAnswered();
			assertTrue(messages.isFinishing());
		} finally {
			ShadowScriptingWebView.pageAnswer = null;
		}
	}

	@Test
	public void messagesWithoutNetworkLoadNothingAndBackClosesThem() throws Exception {
		TestUtil.lan();
		ConnectivityManager cm = (ConnectivityManager) TestUtil.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network for the messages page.
		shadowOf(cm).setActiveNetworkInfo(null);
		GetMessageActivity_ messages = Robolectric.buildActivity(GetMessageActivity_.class).setup().get();
		messages.findViewById(R.id.btn_getmessage_back).performClick();
		pageAnswered();
		// Back closes the screen even though pageAnswer is null and no answer comes.
		assertTrue(messages.isFinishing());

		messages = Robolectric.buildActivity(GetMessageActivity_.class).setup().get();
		// The hardware back key is checked too, not just the button.
		messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pageAnswered();
		assertTrue(messages.isFinishing());
	}

	@Test
	public void pagesLoadAndBackClosesThem() throws Exception {
		TestUtil.lan();
		// Set to 1 so its reset to 0 when the messages page closes can be seen.
		MainActivity.newMessageNum = 1;
		GetMessageActivity_ messages = Robolectric.buildActivity(GetMessageActivity_.class).setup().get();
		assertTrue(loaded(messages, R.id.wb_message).startsWith("http://msg.example/pushMsgCenter/message.html?"));
		messages.findViewById(R.id.btn_getmessage_back).performClick();
		pageAnswered();
		assertTrue(messages.isFinishing());
		assertEquals(0, MainActivity.newMessageNum);

		GuanwangActivity_ site = Robolectric.buildActivity(GuanwangActivity_.class).setup().get();
		assertEquals("https://vendor-shop.example/", loaded(site, R.id.wb_shop));
		site.findViewById(R.id.layout_guanwang_back).performClick();
		assertTrue(site.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.rl_login_help).performClick();
		// The help screen is built from the intent the login screen started, so it gets the extras
		// that choose the login help text.
		HelpActivity_ help = Robolectric.buildActivity(HelpActivity_.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		assertTrue(shows(help, R.string.help_login));
		help.findViewById(R.id.layout_help_back).performClick();
		assertTrue(help.isFinishing());

		PersonTiYanActivity_ tiyan = Robolectric.buildActivity(PersonTiYanActivity_.class).setup().get();
		assertTrue(shows(tiyan, R.string.tiyan_plan));
		tiyan.findViewById(R.id.layout_yhty_back).performClick();
		assertTrue(tiyan.isFinishing());
	}
}
