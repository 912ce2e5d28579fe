/*
 * Drives the LAN settings screen against the router stub. The setup opens the screen through the
 * tools tab and waits until the address field equals the stub's LAN address, so each test starts
 * from loaded fields. One test checks the shown mask, types address, mask and DNS, saves, and then
 * reads the stub's state. The other presses save with fields emptied one at a time and checks
 * which refusal toast comes and that the stub keeps its defaults.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 20: the LAN settings show the router's address and mask and save address, mask and DNS. */
@RunWith(RobolectricTestRunner.class)
public class LanSetActivityTest {
	/**
	 * The screen under test, opened afresh before each test.
	 */
	LanSetActivity_ lan;

	@Before
	public void openLan() throws Exception {
		TestUtil.lan();
		// Resetting the stub restores the values of a fresh RouterStub.State, which the last test
		// compares against.
		RouterStub.reset();
		lan = ToolsTab.open(LanSetActivity_.class, R.id.layout_tool_lan);
		// Waiting for the address field means the router's answer has reached the screen before
		// any test reads or types.
		TestUtil.waitFor("the LAN settings", 15, new TestUtil.Condition() {
			public boolean holds() {
				return text(lan, R.id.et_lanset_ip).equals(RouterStub.state().lanIp);
			}
		});
	}

	@Test
	public void showsAndSavesTheLan() throws Exception {
		assertEquals(RouterStub.state().lanMask, text(lan, R.id.et_lanset_zwym));

		type(lan, R.id.et_lanset_ip, "127.0.8.1");
		type(lan, R.id.et_lanset_zwym, "255.255.255.0");
		type(lan, R.id.et_lanset_dns, "127.0.8.53");
		lan.findViewById(R.id.bt_lanset_keep).performClick();
		// Saving is confirmed by the keep_over toast rather than by the click returning, so the
		// stub's state is read only after it shows.
		TestUtil.waitFor("the saved message", 15, new TestUtil.Condition() {
			public boolean holds() {
				return lan.getString(R.string.keep_over).equals(ShadowToast.getTextOfLatestToast());
			}
		});

		RouterStub.State router = RouterStub.state();
		assertEquals("127.0.8.1", router.lanIp);
		assertEquals("255.255.255.0", router.lanMask);
		assertEquals("127.0.8.53", router.lanDns);
		// The gateway is never typed, yet it must equal the typed LAN address.
		assertEquals("127.0.8.1", router.lanGateway);
	}

	/** The DNS is not shown, so the user must type it; an empty field is refused and nothing is sent. */
	@Test
	public void emptyFieldsAreRefused() throws Exception {
		// DNS starts empty, so the first press names DNS. Emptying the mask then makes the mask
		// the one named, and emptying the address makes the address named. The checks therefore
		// run address, mask, DNS, and the first empty field wins.
		lan.findViewById(R.id.bt_lanset_keep).performClick();
		assertEquals(lan.getString(R.string.toast_dns_notnull), ShadowToast.getTextOfLatestToast());
		type(lan, R.id.et_lanset_zwym, "");
		lan.findViewById(R.id.bt_lanset_keep).performClick();
		assertEquals(lan.getString(R.string.toast_zwym_notnull), ShadowToast.getTextOfLatestToast());
		type(lan, R.id.et_lanset_ip, "");
		lan.findViewById(R.id.bt_lanset_keep).performClick();
		assertEquals(lan.getString(R.string.toast_ip_notnull), ShadowToast.getTextOfLatestToast());

		// Matching a fresh State shows that no refused press reached the stub.
		assertEquals(new RouterStub.State().lanIp, RouterStub.state().lanIp);
		assertEquals(new RouterStub.State().lanMask, RouterStub.state().lanMask);
	}
}
