/*
 * Tests the guide, YindaoActivity. The @Before method starts the LAN setup, resets RouterStub,
 * builds the guide and moves its pager to the last page. The helper started polls for the next
 * started screen. One test opens the opt-in page, unticks the opt-in and presses Start, then
 * checks that the main screen gets a real router session and that the opt-in is stored as false.
 * The other changes the router password so that Start ends on login with password_error.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the guide's three pages, the opt-in, and Start logging in to the router on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class YindaoActivityTest {
	YindaoActivity guide;
	ViewPager pages;

	@Before
	public void openGuideAtLastPage() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		guide = Robolectric.buildActivity(YindaoActivity.class).setup().get();
		pages = (ViewPager) guide.findViewById(R.id.guidePages);
		// Index 2 is the last of the three pages, and idling lets the pager settle on it.
		pages.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The condition stores the intent it takes, since getNextStartedActivity removes it from the
	 * queue. It waits up to 15 s.
	 */
	Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		TestUtil.waitFor("the next screen", 15, new TestUtil.Condition() {
			public boolean holds() {
				return (next[0] = shadowOf(guide).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	@Test
	public void optOutThenStartLogsInAndOpensMainScreen() throws Exception {
		assertEquals(3, pages.getAdapter().getCount());
		// The tiyan link starts PersonTiYanActivity_, and started() consumes that intent so that
		// the next call sees the screen that Start opens.
		guide.findViewById(R.id.tv_tiyan).performClick();
		assertEquals(PersonTiYanActivity_.class.getName(), started().getComponent().getClassName());
		CheckBox optIn = (CheckBox) guide.findViewById(R.id.checkBox1);
		// A single click leaves the box unchecked, as asserted below, so it starts checked.
		optIn.performClick();

		guide.findViewById(R.id.bt_start).performClick();
		Intent next = started();

		assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(RouterStub.state().sessions.contains(next.getStringExtra("r_session")));
		assertFalse(optIn.isChecked());
		// The default of true means that false was actually written.
		assertFalse(guide.getSharedPreferences("lan_session", Context.MODE_PRIVATE).getBoolean("tiyan", true));
		// isFirstEnter returns false after the guide, so the next start does not count as a first
		// one.
		assertFalse(LoginActivity.isFirstEnter(guide, LoginActivity.class.getName()));
	}

	@Test
	public void wrongRouterPasswordGoesToLogin() throws Exception {
		// The guide's login sends the router password it expects, which no longer matches, so the
		// router refuses.
		RouterStub.state().password = "changed-by-owner";

		guide.findViewById(R.id.bt_start).performClick();
		Intent next = started();

		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// password_error tells LoginActivity that the router refused the password.
		assertTrue(next.getBooleanExtra("password_error", false));
	}
}
