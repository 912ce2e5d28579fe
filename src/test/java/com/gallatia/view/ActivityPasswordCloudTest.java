/*
 * Tests the cloud-account password screen under Robolectric. open logs a returning user in to a
 * cloud account, taps the password row on the person tab, and builds ActivityPassword_ from the
 * intent that tap recorded. change fills the old, new and repeated fields and taps the button. One
 * test waits for the success toast and then checks the stub's stored password. The other takes the
 * cloud away before the tap and expects the waiting dialog to close.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.fragment.PersonFragmentTest;
import com.gallatia.stubs.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 19, cloud side: the person tab's password screen changes the cloud account's password. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPasswordCloudTest {

	/** Logs in to the cloud account and opens the password screen from the person tab. */
	static ActivityPassword_ open() throws Exception {
		CloudTestUtil.returningUser();
		// The same number is also passed to personTab and to CloudStub.user, so the password read
		// back in the test is the one for the account that was logged in.
		CloudTestUtil.cloudAccount("13800000019");
		MainActivity_ main = PersonFragmentTest.personTab("13800000019");
		// Under Robolectric the click only records the started intent. The next line builds the
		// screen from that intent, so the screen gets whatever the person tab put into it.
		main.findViewById(R.id.ll_person_xgmm).performClick();
		return Robolectric.buildActivity(ActivityPassword_.class,
				PersonFragmentTest.opened(main, ActivityPassword_.class)).setup().get();
	}

	static void change(ActivityPassword_ screen) {
		// Both new entries are the same string, so the screen's own checks (see
		// ActivityPasswordTest) pass and the request goes on to the cloud.
		type(screen, R.id.et_wfpassword, "abc12345");
		type(screen, R.id.et_wfpassword_new, "xyz67890");
		type(screen, R.id.et_wfpassword_new2, "xyz67890");
		screen.findViewById(R.id.bt_wf_password).performClick();
	}

	@Test
	public void changesTheAccountPassword() throws Exception {
		ActivityPassword_ screen = open();
		assertEquals(screen.getString(R.string.passord_changepw), ToolsTab.text(screen, R.id.tv_password_title));

		change(screen);
		// The cloud answers on another thread, so this polls for up to 15 seconds until the latest
		// toast is the success string.
		TestUtil.waitFor("the cloud's answer", 15,
				() -> screen.getString(R.string.toast_password_changepw).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("xyz67890", CloudStub.user("13800000019").password);
		assertTrue(screen.isFinishing());
	}

	/** Without an answer from the cloud, the waiting dialog closes. */
	@Test
	public void withoutTheCloudTheWaitingDialogCloses() throws Exception {
		ActivityPassword_ screen = open();
		((Runnable) System.getProperties().remove("gallatia.cloud")).run();
		change(screen);
		ToolsTab.progressCloses(screen);
	}
}
