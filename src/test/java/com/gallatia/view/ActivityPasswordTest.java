/*
 * Tests the router-admin password screen, reached from the tools tab. Before each test, the router
 * stub is reset and the screen is opened afresh. change types the three entries and taps the
 * button. waitForToast polls for a given toast while the router answers asynchronously. The tests
 * cover a successful change, five entries refused locally, a wrong old password refused by the
 * router, and a router that never answers.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 19, router side: the tools tab's password screen changes the router's admin password. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPasswordTest {
	ActivityPassword_ screen;

	@Before
	public void openPassword() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		screen = ToolsTab.open(ActivityPassword_.class, R.id.layout_tool_pass);
	}

	void change(String old, String new1, String new2) {
		type(screen, R.id.et_wfpassword, old);
		type(screen, R.id.et_wfpassword_new, new1);
		type(screen, R.id.et_wfpassword_new2, new2);
		screen.findViewById(R.id.bt_wf_password).performClick();
	}

	void waitForToast(final int message) throws Exception {
		// Polls for up to 15 seconds, because the router's answer and its toast arrive after the
		// click returns.
		TestUtil.waitFor("the router's answer", 15, new TestUtil.Condition() {
			public boolean holds() {
				return screen.getString(message).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void changesTheRouterPassword() throws Exception {
		change("gallatia", "new-secret", "new-secret");
		waitForToast(R.string.toast_xiugai_over);

		assertEquals("new-secret", RouterStub.state().password);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyShortUnequalAndWrongEntriesAreRefused() throws Exception {
		// refused[i] is the toast expected for entries[i]. Example: entries[3] has the 5-character
		// "short" and gets password_sixNew. entries[4] differs only in the case of its last letter
		// and gets password_notsame, so the comparison is case-sensitive.
		int[] refused = { R.string.toast_oldpassword_notnull, R.string.toast_newpassword_notnull,
				R.string.toast_passoword_queding, R.string.password_sixNew, R.string.password_notsame };
		String[][] entries = { { "", "new-secret", "new-secret" }, { "gallatia", "", "new-secret" },
				{ "gallatia", "new-secret", "" }, { "gallatia", "short", "short" }, { "gallatia", "new-secret", "new-secreT" } };
		for (int i = 0; i < entries.length; i++) {
			change(entries[i][0], entries[i][1], entries[i][2]);
			// Checked right after the click with no wait, so each of these refusals is shown
			// before any request is made.
			assertEquals(screen.getString(refused[i]), ShadowToast.getTextOfLatestToast());
		}
		// None of the five refused entries changed the router's password.
		assertEquals("gallatia", RouterStub.state().password);

		// the router refuses a wrong old password, and the screen stays open
		change("not-the-password", "new-secret", "new-secret");
		waitForToast(R.string.toast_xiugai_error);
		assertEquals("gallatia", RouterStub.state().password);
		assertFalse(screen.isFinishing());
	}

	/** Without an answer from the router, the waiting dialog closes. */
	@Test
	public void withoutTheRouterTheWaitingDialogCloses() throws Exception {
		// The router is taken down before the click, so the screen waits with nothing to answer
		// it.
		ToolsTab.routerDown();
		change("gallatia", "new-secret", "new-secret");
		ToolsTab.progressCloses(screen);
	}
}
