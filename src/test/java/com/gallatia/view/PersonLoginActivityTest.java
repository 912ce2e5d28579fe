/*
 * Follows the account login reached from the main screen's person tab. The main screen is built as
 * a LAN login leaves it, with a router session the stub holds. Its person tab's info entry must
 * start PersonLoginActivity_, and a cloud login there must lead back to the main screen with a
 * session the cloud stub issued for that user. A second PersonLoginActivity_, built from the same
 * intent, checks that its register link opens LoginActivity with the register panel and its first
 * step shown.
 */
package com.gallatia.view;

import static com.gallatia.CloudTestUtil.shown;
import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the account login opened from the person tab, and its way to the register panel. */
@RunWith(RobolectricTestRunner.class)
public class PersonLoginActivityTest {

	@Test
	public void personTabOpensTheAccountLoginWhichSignsInOrLeadsToRegistering() throws Exception {
		CloudTestUtil.returningUser();
		String userId = CloudStub.addUser("13800000007", "abc12345");
		// The main screen as a LAN login opens it, with the session the router gave.
		RouterStub.state().sessions.add("lan-session");
		Intent lan = new Intent(TestUtil.app(), MainActivity_.class).putExtra("host", Stubs.ROUTER_IP)
				.putExtra("r_session", "lan-session");
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, lan).setup().get();
		main.findViewById(R.id.person_layout).performClick();
		// The tab's views come in after the click, so the test waits until the info entry exists.
		TestUtil.waitFor("the person tab", 10, () -> main.findViewById(R.id.ll_person_getinfo) != null);
		main.findViewById(R.id.ll_person_getinfo).performClick();
		// The started intent is only checked here; the activity is then built from it by hand.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonLoginActivity_.class.getName(), open.getComponent().getClassName());

		PersonLoginActivity_ person = Robolectric.buildActivity(PersonLoginActivity_.class, open).setup().get();
		person.editText_perlogin_userName.setText("13800000007");
		person.editText_perlogin_password.setText("abc12345");
		person.btn_perlogin_lg.performClick();
		// The main screen intent the cloud login starts, obtained through CloudTestUtil.started
		// with a limit of 20.
		Intent next = started(person, 20);
		assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(userId, CloudStub.sessionUser(next.getStringExtra("sessionid")));
		// As on the login screen, the account name is kept under person_name in the Person
		// preferences.
		assertEquals("13800000007", TestUtil.app().getSharedPreferences("Person", Context.MODE_PRIVATE)
				.getString("person_name", ""));

		// A fresh screen from the same intent, so the register link is tested on an untouched
		// screen.
		person = Robolectric.buildActivity(PersonLoginActivity_.class, open).setup().get();
		person.tv_person_zhuce.performClick();
		// The register link's intent is handed straight to a new LoginActivity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(person).getNextStartedActivity())
				.setup().get();
		assertTrue(shown(login.layout_regist));
		assertTrue(shown(login.layout_regtemp1));
	}
}
