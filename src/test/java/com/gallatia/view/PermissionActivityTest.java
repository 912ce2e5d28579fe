package com.gallatia.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: the guests' internet and storage switches reach the router, and the screen shows them set. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
	}

	void tapBoth(final int expected) throws Exception {
		PermissionActivity_ rights = ToolsTab.open(PermissionActivity_.class, R.id.layout_tool_permission);
		rights.findViewById(R.id.sw_lwqx).performClick();
		rights.findViewById(R.id.sw_wjqx).performClick();
		TestUtil.waitFor("the guests' rights", 15, new TestUtil.Condition() {
			public boolean holds() {
				// the screen keeps what it shows next time once the router has answered
				SharedPreferences shown = TestUtil.app().getSharedPreferences("true_false", Context.MODE_PRIVATE);
				return RouterStub.state().guestInternet == expected && RouterStub.state().guestStorage == expected
						&& shown.getBoolean("net", false) == (expected == 0) && shown.getBoolean("share_wj", false) == (expected == 0);
			}
		});
	}

	@Test
	public void switchesGuestsOffAndOnAgain() throws Exception {
		// both switches show on at first: a tap turns each off
		tapBoth(0);
		// opened again, they show off: a tap turns each on
		tapBoth(1);
	}
}
