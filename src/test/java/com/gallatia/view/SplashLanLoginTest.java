/*
 * Checks that a returning user on the router's Wi-Fi reaches the main screen. The @Before method
 * starts the LAN setup, resets RouterStub, gives it a changed admin password, marks the guide as
 * seen and stores that same password in the login preferences. The test then polls for the
 * splash's next screen and checks its host and session extras against the router's state.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a returning user on the router's Wi-Fi starts the app and lands on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashLanLoginTest {

	@Before
	public void returningLanUser() throws Exception {
		TestUtil.lan();
		// The reset comes first so that the password set next stays in place.
		RouterStub.reset();
		// the admin password changed from the factory one (job 19)
		RouterStub.state().password = "admin7788";
		Context app = TestUtil.app();
		// guide_activity "false" skips the guide and takes the returning-user path.
		app.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("guide_activity", "false").commit();
		// what LoginActivity keeps after a LAN login
		app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("yonghuming", "gallatia")
				.putString("password", RouterStub.state().password).commit();
	}

	@Test
	public void findsTheRouterLogsInAndOpensTheMainScreen() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The one-element array keeps the intent the condition took, because
		// getNextStartedActivity removes it from the queue.
		final Intent[] next = new Intent[1];
		TestUtil.waitFor("the next screen", 20, new TestUtil.Condition() {
			public boolean holds() {
				return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
			}
		});

		assertEquals(MainActivity_.class.getName(), next[0].getComponent().getClassName());
		// The host extra carries the router's address, as found on the LAN.
		assertEquals(Stubs.ROUTER_IP, next[0].getStringExtra("host"));
		// The session must be one the router issued, which shows that the login really ran.
		assertTrue(RouterStub.state().sessions.contains(next[0].getStringExtra("r_session")));
	}
}
