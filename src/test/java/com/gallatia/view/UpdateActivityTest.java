package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the router's firmware upgrade, from the tools tab's version entry. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
	UpdateActivity_ update;

	/** Logs in, opens the tools tab and its version entry as the app does; waits for the upgrade offer. */
	@Before
	public void openUpdate() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		update = ToolsTab.open(UpdateActivity_.class, R.id.layout_tool_version);
		TestUtil.waitFor("the upgrade offer", 10, new TestUtil.Condition() {
			public boolean holds() {
				return update.findViewById(R.id.bt_ly_update).getVisibility() == View.VISIBLE;
			}
		});
	}

	/**
	 * The app's action-1 loop ends only on a failure code; it looks at stopPolling once a second,
	 * so it is let end before a later tap clears stopPolling again.
	 */
	@After
	public void stopUpgradeLoop() throws Exception {
		UpdateActivity.stopPolling = true;
		Thread.sleep(1500);
	}

	@Test
	public void upgradeShowsItsProgressUntilInstalled() throws Exception {
		final String newVersion = RouterStub.state().newVersion;
		final TextView hint = (TextView) update.findViewById(R.id.tv_ly_tishi);
		final List<String> shown = new ArrayList<String>();
		update.findViewById(R.id.bt_ly_update).performClick();
		TestUtil.waitFor("the new firmware", 20, new TestUtil.Condition() {
			public boolean holds() {
				String text = hint.getText().toString();
				if (hint.getVisibility() == View.VISIBLE && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)))
					shown.add(text);
				return newVersion.equals(RouterStub.state().version) && shown.size() == 2;
			}
		});

		assertEquals(update.getString(R.string.update_banben_downloading), shown.get(0));
		assertEquals(update.getString(R.string.update_banben_update), shown.get(1));
		assertEquals(View.GONE, update.findViewById(R.id.bt_ly_update).getVisibility());
		assertEquals(1, RouterStub.state().restarts);
	}

	@Test
	public void offerGoneByTheTimeOfTheTapFailsAndStops() throws Exception {
		String version = RouterStub.state().version;
		RouterStub.state().newVersion = null;
		update.findViewById(R.id.bt_ly_update).performClick();
		TestUtil.waitFor("the failure", 10, new TestUtil.Condition() {
			public boolean holds() {
				return UpdateActivity.stopPolling;
			}
		});

		assertTrue(ShadowToast.showedToast(update.getString(R.string.update_banbenerror)));
		assertEquals(View.GONE, update.findViewById(R.id.bt_ly_update).getVisibility());
		assertEquals(View.GONE, update.findViewById(R.id.tv_ly_tishi).getVisibility());
		assertEquals(version, RouterStub.state().version);
	}

	/** Leaving the screen while the router upgrades ends the screen's calls of router_version. */
	@Test
	public void leavingTheScreenEndsItsPolling() throws Exception {
		final TextView hint = (TextView) update.findViewById(R.id.tv_ly_tishi);
		update.findViewById(R.id.bt_ly_update).performClick();
		TestUtil.waitFor("the download shown", 10, new TestUtil.Condition() {
			public boolean holds() {
				return hint.getVisibility() == View.VISIBLE;
			}
		});
		update.findViewById(R.id.btn_update_back).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(update);
		Thread.sleep(1500); // a call under way when the screen went
		String answered = RouterStub.state().upgradeStep + " " + RouterStub.state().restarts;
		Thread.sleep(3000); // each answered call moves the upgrade on, about one a second

		assertEquals(answered, RouterStub.state().upgradeStep + " " + RouterStub.state().restarts);
	}
}
