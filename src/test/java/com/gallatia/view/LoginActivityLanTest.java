/*
 * Checks the login panel's LAN login against the router stub. The setup selects the LAN, resets
 * the stub, writes guide_activity as false, and opens the login panel. logIn fills both fields and
 * presses login. The router's password must start the main screen with a router session and keep
 * the credentials, while empty fields and a wrong password must each give their own toast and
 * start nothing.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.gallatia.TestUtil;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3, LAN side: the user gallatia with the router's password logs in to the router directly. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityLanTest {
	LoginActivity login;

	@Before
	public void openLoginPanel() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		TestUtil.app().getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("guide_activity", "false")
				.commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_index).performClick();
	}

	void logIn(String user, String password) {
		((EditText) login.findViewById(R.id.editText_userName)).setText(user);
		((EditText) login.findViewById(R.id.editText_password)).setText(password);
		login.findViewById(R.id.btn_login_lg).performClick();
	}

	@Test
	public void routerPasswordLogsInOnTheLan() throws Exception {
		logIn("gallatia", RouterStub.state().password);
		// A one-element array holds the intent because the anonymous Condition can only assign
		// through a final reference. getNextStartedActivity takes the intent off Robolectric's
		// queue, so it must be kept when found.
		final Intent[] next = new Intent[1];
		TestUtil.waitFor("the main screen", 15, new TestUtil.Condition() {
			public boolean holds() {
				return (next[0] = shadowOf(login).getNextStartedActivity()) != null;
			}
		});

		assertEquals(MainActivity_.class.getName(), next[0].getComponent().getClassName());
		assertTrue(RouterStub.state().sessions.contains(next[0].getStringExtra("r_session")));
		// After success, the login preferences must hold both the user name and the password.
		SharedPreferences kept = login.getSharedPreferences("login", Context.MODE_PRIVATE);
		assertEquals("gallatia", kept.getString("yonghuming", ""));
		assertEquals(RouterStub.state().password, kept.getString("password", ""));
	}

	@Test
	public void emptyFieldsAndWrongPasswordEachSaySo() throws Exception {
		logIn("", "x1");
		// Both empty-field refusals happen on the screen itself, so their toasts are checked at
		// once without waiting.
		assertEquals(login.getString(R.string.toast_yhm_null), ShadowToast.getTextOfLatestToast());
		logIn("gallatia", "");
		assertEquals(login.getString(R.string.toast_password_null), ShadowToast.getTextOfLatestToast());

		logIn("gallatia", "not-the-password");
		// The wrong password reaches the stub. Its E_LOGIN code, turned into text by
		// Mime_type.get_error, is the toast awaited.
		TestUtil.waitFor("the login error", 15, new TestUtil.Condition() {
			public boolean holds() {
				return Mime_type.get_error(String.valueOf(RouterStub.E_LOGIN)).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		// No session was handed out and no activity was started.
		assertEquals(0, RouterStub.state().sessions.size());
	}
}
