/*
 * Robolectric tests of the tools tab of MainActivity_ in LAN mode, against a reset router stub.
 * The @Before method opens the tab and waits until its first panel is shown. opens taps an entry
 * and drains started activities until the expected screen appears. confirm taps an entry, accepts
 * its dialog, and idles the main looper so the click's work runs before the checks. The tests also
 * walk the tab's second and third panels and back, and check restart, unbind and factory restore
 * on the stub's state.
 */
package com.gallatia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.view.ActivityPassword_;
import com.gallatia.view.BeifenActivity;
import com.gallatia.view.CameraActivity_;
import com.gallatia.view.ContactActivity_;
import com.gallatia.view.DkysActivity_;
import com.gallatia.view.DmzActivity_;
import com.gallatia.view.FolderCopyActivity_;
import com.gallatia.view.FtpActivity_;
import com.gallatia.view.LanSetActivity_;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.NetWorkActivity_;
import com.gallatia.view.PermissionActivity_;
import com.gallatia.view.R;
import com.gallatia.view.UpdateActivity_;
import com.gallatia.view.WifiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the tools tab opens each tool, sends the router commands after their confirm dialogs, and logs out. */
@RunWith(RobolectricTestRunner.class)
public class GongjuFragmentTest {
	/**
	 * Set by openToolsTab before every test and read by the opens and confirm helpers.
	 */
	MainActivity_ main;

	@Before
	public void openToolsTab() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		main = ZhuangtaiFragmentTest.openMain(TestUtil.lanMain());
		main.findViewById(R.id.gj_layout).performClick();
		TestUtil.waitFor("the tools tab", 10, new TestUtil.Condition() {
			public boolean holds() {
				View tools = main.findViewById(R.id.ll_gongju_one);
				// isShown needs the view and all its ancestors visible, so a panel that exists but
				// is hidden does not end the wait.
				return tools != null && tools.isShown();
			}
		});
	}

	/** Taps the entry and checks the screen it starts (skipping what the status tab's pollers started). */
	void opens(int entry, Class<?> screen) {
		main.findViewById(entry).performClick();
		Intent started;
		do {
			started = shadowOf(main).getNextStartedActivity();
			// Fails the test when the queue is empty without the expected screen, rather than
			// looping on null.
			assertNotNull(screen.getSimpleName() + " started", started);
		} while (!started.getComponent().getClassName().equals(screen.getName()));
	}

	/** Taps the entry and confirms its dialog. */
	void confirm(int entry) {
		main.findViewById(entry).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main thread by the dialog button, so toasts it shows are there
		// for the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void entriesOpenTheirScreensRestartAndLogout() throws Exception {
		opens(R.id.layout_tool_wifi, WifiActivity.class);
		opens(R.id.layout_tool_pass, ActivityPassword_.class);
		opens(R.id.layout_tool_network, NetWorkActivity_.class);
		opens(R.id.layout_tool_lan, LanSetActivity_.class);
		opens(R.id.layout_tool_permission, PermissionActivity_.class);
		opens(R.id.layout_tool_version, UpdateActivity_.class);
		// layout_tool_gaoji shows ll_gongju_two and layout_gaoji_back leaves it. layout_yjbeifen
		// shows ll_gongju_three, and layout_beifen_back returns to ll_gongju_one.
		main.findViewById(R.id.layout_tool_gaoji).performClick();
		assertTrue(main.findViewById(R.id.ll_gongju_two).isShown());
		opens(R.id.layout_ftp, FtpActivity_.class);
		opens(R.id.layout_dmz, DmzActivity_.class);
		opens(R.id.layout_dkys, DkysActivity_.class);
		main.findViewById(R.id.layout_gaoji_back).performClick();
		main.findViewById(R.id.layout_yjbeifen).performClick();
		assertTrue(main.findViewById(R.id.ll_gongju_three).isShown());
		opens(R.id.layout_tool_beifen, BeifenActivity.class);
		opens(R.id.layout_xjbeifen, CameraActivity_.class);
		opens(R.id.layout_file_beifen, FolderCopyActivity_.class);
		opens(R.id.layout_contact_beifen, ContactActivity_.class);
		main.findViewById(R.id.layout_beifen_back).performClick();
		assertTrue(main.findViewById(R.id.ll_gongju_one).isShown());

		confirm(R.id.layout_tool_chongqi);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_luyou_chongqi)));
		// The toast is checked at once, but the restart count is polled, since the command reaches
		// the stub after the dialog's click returns.
		TestUtil.waitFor("the router's restart", 10, new TestUtil.Condition() {
			public boolean holds() {
				return RouterStub.state().restarts == 1;
			}
		});

		opens(R.id.bt_tuichu, LoginActivity.class);
		// Logging out starts LoginActivity and also finishes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void unbindAndFactoryRestoreChangeTheRouter() throws Exception {
		// A bound user is set first, so the unbind has something to clear on the stub.
		RouterStub.state().boundUser = "u1001";
		confirm(R.id.layout_jcbd);
		TestUtil.waitFor("the unbind", 10, new TestUtil.Condition() {
			public boolean holds() {
				return ShadowToast.showedToast(main.getString(R.string.toast_jcbd_over));
			}
		});
		assertNull(RouterStub.state().boundUser);

		RouterStub.state().ssid = "Renamed";
		confirm(R.id.layout_tool_huifu);
		TestUtil.waitFor("the factory settings", 10, new TestUtil.Condition() {
			public boolean holds() {
				// A new RouterStub.State holds the default ssid, so the wait ends once the restore
				// has put the renamed ssid back to that default.
				return new RouterStub.State().ssid.equals(RouterStub.state().ssid);
			}
		});
	}
}
