/*
 * Exercises the WAN settings screen against the router stub. The setup only selects the LAN and
 * resets the stub, so each test can set the stub's WAN fields before open builds the screen. open
 * waits until the type label shows the given string, and save presses the save button and waits
 * for a condition on the stub's state. In these tests the type dialog's index 0 leads to stub type
 * 1 with PPPoE fields, 1 to the static fields, 2 to type 3, and 3 to scanning, with type 4 once a
 * scanned network is joined. Stub type 2 is the static setting.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the WAN settings show the router's WAN type and fields, save PPPoE, static and DHCP, and repeat a scanned network. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkActivityTest {
	/**
	 * Set by open, so each test must call open before using it.
	 */
	NetWorkActivity_ wan;

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
	}

	/**
	 * shownType is a string resource id; the wait ends once the label shows it, that is, once the
	 * router's answer has been applied.
	 */
	void open(final int shownType) throws Exception {
		wan = ToolsTab.open(NetWorkActivity_.class, R.id.layout_tool_network);
		TestUtil.waitFor("the WAN settings", 15, new TestUtil.Condition() {
			public boolean holds() {
				return text(wan, R.id.tv_wanleixing).equals(wan.getString(shownType));
			}
		});
	}

	/**
	 * The click's effect is asynchronous, so each caller names the stub state that proves the save
	 * arrived.
	 */
	void save(TestUtil.Condition saved) throws Exception {
		wan.findViewById(R.id.bt_wan).performClick();
		TestUtil.waitFor("the WAN saved", 15, saved);
	}

	@Test
	public void showsAndSavesStaticPppoeAndDhcp() throws Exception {
		RouterStub.State router = RouterStub.state();
		// Type 2 with all four static fields set; the screen must load each of them.
		router.wanType = 2;
		router.staticIp = "127.0.9.2";
		router.staticMask = "255.255.255.0";
		router.staticGateway = "127.0.9.1";
		router.staticDns = "127.0.9.53";
		open(R.string.wan_type2);
		assertEquals("127.0.9.2", text(wan, R.id.et_jtip));
		assertEquals("255.255.255.0", text(wan, R.id.et_zwym));
		assertEquals("127.0.9.1", text(wan, R.id.et_wangguan));
		assertEquals("127.0.9.53", text(wan, R.id.et_dns));

		type(wan, R.id.et_dns, "127.0.9.54");
		save(new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().staticDns.equals("127.0.9.54");
			}
		});
		// Only the DNS changed, and the type must still be 2.
		assertEquals(2, RouterStub.state().wanType);

		wan.findViewById(R.id.rl_wanxiugai).performClick();
		// Index 0 shows the PPPoE fields; the save is done when the stub's type becomes 1.
		ToolsTab.pick(0);
		type(wan, R.id.et_pppoe, "user@isp");
		type(wan, R.id.et_wanpassword, "isp-secret");
		save(new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().wanType == 1;
			}
		});
		assertEquals("user@isp", RouterStub.state().pppoeName);
		assertEquals("isp-secret", RouterStub.state().pppoePassword);

		wan.findViewById(R.id.rl_wanxiugai).performClick();
		// Index 2 needs no fields and saves as stub type 3.
		ToolsTab.pick(2);
		save(new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().wanType == 3;
			}
		});
	}

	@Test
	public void scansAndRepeatsANetwork() throws Exception {
		// A reset stub reports type 3, so the screen opens on wan_type3.
		open(R.string.wan_type3);
		wan.findViewById(R.id.rl_wanxiugai).performClick();
		ToolsTab.pick(3);
		wan.findViewById(R.id.rl_sm).performClick();
		final ListView found = (ListView) wan.findViewById(R.id.lv_sm);
		// The wait compares the adapter's count with the stub's network list, so it holds for any
		// list length.
		TestUtil.waitFor("the scanned networks", 15, new TestUtil.Condition() {
			public boolean holds() {
				return found.getAdapter() != null && found.getAdapter().getCount() == RouterStub.state().networks.size();
			}
		});
		// populateItems lays out the rows so that getChildAt(0) exists.
		shadowOf(found).populateItems();
		assertEquals("Neighbour-2G", ToolsTab.text(found.getChildAt(0), R.id.tv_lv_ssidname));

		// Tapping a network toasts its SSID and opens a key dialog. Confirming with a key must set
		// type 4 and store SSID, BSSID and key.
		shadowOf(found).performItemClick(0);
		assertEquals("Neighbour-2G", ShadowToast.getTextOfLatestToast());
		AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) join.findViewById(R.id.et_ssidmm)).setText("neighbour-pw");
		join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor("the repeater set", 15, new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().wanType == 4;
			}
		});

		RouterStub.State router = RouterStub.state();
		assertEquals("Neighbour-2G", router.apcliSsid);
		assertEquals("02:1a:11:00:00:01", router.apcliBssid);
		assertEquals("neighbour-pw", router.apcliKey);
	}

	/** The type dialog reopened, another type tapped and cancelled: saving keeps the type shown. */
	@Test
	public void aCancelledTypeDialogKeepsTheShownType() throws Exception {
		RouterStub.state().wanType = 2;
		RouterStub.state().staticIp = "127.0.9.2";
		RouterStub.state().staticMask = "255.255.255.0";
		RouterStub.state().staticGateway = "127.0.9.1";
		RouterStub.state().staticDns = "127.0.9.53";
		open(R.string.wan_type2);
		wan.findViewById(R.id.rl_wanxiugai).performClick();
		// After index 0 is tapped and the dialog cancelled, both the label and the saved type must
		// stay static.
		ToolsTab.cancel(0);
		assertEquals(wan.getString(R.string.wan_type2), text(wan, R.id.tv_wanleixing));
		type(wan, R.id.et_dns, "127.0.9.54");
		save(new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().staticDns.equals("127.0.9.54");
			}
		});
		assertEquals(2, RouterStub.state().wanType);
	}

	/** Without an answer from the router, the scan's and the save's waiting dialogs close. */
	@Test
	public void withoutTheRouterTheWaitingDialogsClose() throws Exception {
		open(R.string.wan_type3);
		// ToolsTab.progressCloses is called after each press, so the save is pressed only once the
		// scan's dialog has closed.
		ToolsTab.routerDown();
		wan.findViewById(R.id.rl_sm).performClick();
		ToolsTab.progressCloses(wan);
		wan.findViewById(R.id.bt_wan).performClick();
		ToolsTab.progressCloses(wan);
	}

	/** A static address needs all four fields; each empty one is named and nothing is sent. */
	@Test
	public void staticWithEmptyFieldsIsRefused() throws Exception {
		open(R.string.wan_type3);
		wan.findViewById(R.id.rl_wanxiugai).performClick();
		// Index 1 brings up the four static fields, which start empty.
		ToolsTab.pick(1);
		int[] refused = { R.string.toast_jtip_notnull, R.string.toast_zw_notnull, R.string.toast_wg_notnull,
				R.string.toast_dns_notnull };
		int[] fields = { R.id.et_jtip, R.id.et_zwym, R.id.et_wangguan, R.id.et_dns };
		// Each pass presses save, expects the toast for the first empty field, then fills that
		// field. With i = 2, address and mask are filled, so the gateway toast is expected.
		for (int i = 0; i < fields.length; i++) {
			wan.findViewById(R.id.bt_wan).performClick();
			assertEquals(wan.getString(refused[i]), ShadowToast.getTextOfLatestToast());
			type(wan, fields[i], "127.0.9." + (i + 1));
		}

		// Save is never pressed after the last field is filled, so the stub keeps type 3 and an
		// empty static address.
		assertEquals(3, RouterStub.state().wanType);
		assertEquals("", RouterStub.state().staticIp);
	}
}
