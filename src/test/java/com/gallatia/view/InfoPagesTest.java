package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.gallatia.TestUtil;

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
	 * shown, which stays the WebView's URL (Robolectric's takes the script for the new URL).
	 */
	@Implements(WebView.class)
	public static class ShadowScriptingWebView extends ShadowWebView {
		private String page;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			if (!url.startsWith("javascript:"))
				page = url;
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
		page.getWindow().getDecorView().findViewsWithText(found, page.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	@Test
	public void pagesLoadAndBackClosesThem() throws Exception {
		TestUtil.lan();
		MainActivity.newMessageNum = 1;
		GetMessageActivity_ messages = Robolectric.buildActivity(GetMessageActivity_.class).setup().get();
		assertTrue(loaded(messages, R.id.wb_message).startsWith("http://msg.example/pushMsgCenter/message.html?"));
		messages.findViewById(R.id.btn_getmessage_back).performClick();
		assertTrue(messages.isFinishing());
		assertEquals(0, MainActivity.newMessageNum);

		GuanwangActivity_ site = Robolectric.buildActivity(GuanwangActivity_.class).setup().get();
		assertEquals("https://vendor-shop.example/", loaded(site, R.id.wb_shop));
		site.findViewById(R.id.layout_guanwang_back).performClick();
		assertTrue(site.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.rl_login_help).performClick();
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
