/*
 * Tests the router's Wi-Fi settings screen. The @Before method starts the LAN setup, resets
 * RouterStub and opens WifiActivity through ToolsTab, then waits until the SSID field shows the
 * router's SSID, which means the settings have loaded. The tests type values, use the encryption
 * dialog and the switch, press save, then poll RouterStub until the change arrives and check each
 * field the router stored. The last test stops the router before opening the screen and checks
 * that the waiting dialog closes.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the Wi-Fi settings show the router's SSID, password, encryption and switch, and save them. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
	WifiActivity wifi;

	@Before
	public void openWifi() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		wifi = ToolsTab.open(WifiActivity.class, R.id.layout_tool_wifi);
		// Comparing against the router's own SSID shows that the screen has loaded the settings,
		// not just drawn its layout.
		TestUtil.waitFor("the Wi-Fi settings", 15, new TestUtil.Condition() {
			public boolean holds() {
				return text(wifi, R.id.editText_wifi_ssid).equals(RouterStub.state().ssid);
			}
		});
	}

	@Test
	public void showsAndSavesTheWifi() throws Exception {
		assertEquals(RouterStub.state().wifiPassword, text(wifi, R.id.et_wfpassword));
		// wf_authmode2 is the label for the router's authMode 2, which is the value a reset router
		// reports.
		assertEquals(wifi.getString(R.string.wf_authmode2), text(wifi, R.id.text_jmfs_wifi));

		type(wifi, R.id.editText_wifi_ssid, "Gallatia-Home");
		type(wifi, R.id.et_wfpassword, "home2025pw");
		wifi.findViewById(R.id.layout_wifi_jmfs).performClick();
		// Picking item 1 shows wf_authmode1 and is saved as authMode 1, as checked below.
		ToolsTab.pick(1);
		assertEquals(wifi.getString(R.string.wf_authmode1), text(wifi, R.id.text_jmfs_wifi));
		// Clicking the switch turns Wi-Fi off, and the router then stores wifiSw 0.
		wifi.findViewById(R.id.sw_wifi_internet).performClick();
		wifi.findViewById(R.id.bt_wf).performClick();
		// Save closes the screen at once, before the router answers, so the router's state has to
		// be polled.
		assertTrue(wifi.isFinishing());
		TestUtil.waitFor("the Wi-Fi saved and switched off", 15, new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().ssid.equals("Gallatia-Home") && RouterStub.state().wifiSw == 0;
			}
		});

		RouterStub.State router = RouterStub.state();
		assertEquals("home2025pw", router.wifiPassword);
		assertEquals(1, router.authMode);
		// hide stays 0 because nothing on the screen changed it.
		assertEquals(0, router.hide);
	}

	/** Saving sends back what the screen shows for what the user left alone. */
	@Test
	public void savingOnlyANewNameKeepsTheRest() throws Exception {
		type(wifi, R.id.editText_wifi_ssid, "Gallatia-Renamed");
		wifi.findViewById(R.id.bt_wf).performClick();
		TestUtil.waitFor("the new name", 15, new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().ssid.equals("Gallatia-Renamed");
			}
		});
		// The SSID lands before the switch is sent, so without this pause wifiSw could still hold
		// its old value.
		Thread.sleep(500); // the switch is sent right after the setting

		RouterStub.State router = RouterStub.state();
		// These are the values the screen loaded and sent back unchanged.
		assertEquals("gallatia2024", router.wifiPassword);
		assertEquals(2, router.authMode);
		assertEquals(0, router.hide);
		assertEquals(1, router.wifiSw);
	}

	/** The encryption dialog opened, another item tapped and cancelled: saving keeps the encryption shown. */
	@Test
	public void aCancelledEncryptionDialogKeepsTheShownOne() throws Exception {
		wifi.findViewById(R.id.layout_wifi_jmfs).performClick();
		// cancel(0) taps item 0 and then the negative button, so the label shown must not change.
		ToolsTab.cancel(0);
		assertEquals(wifi.getString(R.string.wf_authmode2), text(wifi, R.id.text_jmfs_wifi));
		type(wifi, R.id.editText_wifi_ssid, "Gallatia-Renamed");
		wifi.findViewById(R.id.bt_wf).performClick();
		TestUtil.waitFor("the new name", 15, new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().ssid.equals("Gallatia-Renamed");
			}
		});
		// authMode 2 shows that the cancelled tap on item 0 was not saved.
		assertEquals(2, RouterStub.state().authMode);
	}

	/** Without an answer from the router, the screen's waiting dialog closes. */
	@Test
	public void withoutTheRouterTheWaitingDialogCloses() throws Exception {
		// The main screen logs in while the router is still up, so only the Wi-Fi screen's own
		// calls go unanswered.
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, TestUtil.lanMain()).setup().get();
		ToolsTab.routerDown();
		// The screen is opened after the router stops, and the test passes once its ProgressDialog
		// closes within 15 s.
		ToolsTab.progressCloses(ToolsTab.open(main, WifiActivity.class, R.id.layout_tool_wifi));
	}
}
