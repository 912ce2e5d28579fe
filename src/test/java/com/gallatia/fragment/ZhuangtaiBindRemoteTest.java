/*
 * Signs a new cloud account in on the login screen, then checks the flow that follows. The status
 * tab's dialog lists the router found on the LAN, and ticking and confirming it binds the router
 * to that account. The tab then shows the router's SSID, fetched through the cloud. cloudLogin
 * builds LoginActivity, fills the credentials and returns the MainActivity_ built from the intent
 * the login started. shownWith finds a showing dialog by a view it holds, which is how the test
 * tells the search dialog from the bind confirmation. The checks read CloudStub's recorded
 * requests, RouterStub's state and the "lan_session" preferences.
 */
package com.gallatia.fragment;

import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11, remote side: a cloud account with no router yet; the status tab finds the router on
 * the LAN and offers it, the user binds it, and the tab reaches it through the cloud with the
 * bound-device list and router_gen_token.
 */
@RunWith(RobolectricTestRunner.class)
public class ZhuangtaiBindRemoteTest {
	/**
	 * The mobile registered with CloudStub and then signed in with; the same value ties addUser to
	 * cloudLogin.
	 */
	static final String PHONE = "13800000011";

	/**
	 * Runs before each test, before any activity is built.
	 */
	@Before
	public void setUp() throws Exception {
		CloudTestUtil.returningUser();
	}

	/** Signs mobile (password abc12345) in on the login screen; the MainActivity_ it starts. */
	public static MainActivity_ cloudLogin(String mobile) throws Exception {
		// setup() takes the login screen through create, start and resume, so the ids looked up
		// below are in its views.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_index).performClick();
		((EditText) login.findViewById(R.id.editText_userName)).setText(mobile);
		((EditText) login.findViewById(R.id.editText_password)).setText("abc12345");
		login.findViewById(R.id.btn_login_lg).performClick();
		// The main screen is built from the intent that CloudTestUtil.started returns for this
		// login, so it carries whatever extras the login put in it.
		return Robolectric.buildActivity(MainActivity_.class, started(login, 20)).setup().get();
	}

	/** The shown dialog holding the view id, or null. */
	static Dialog shownWith(int id) {
		// Only dialogs still showing count, so a dismissed dialog that held the id is passed over;
		// the first match in the shown list wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null)
				return d;
		}
		// Null while no such dialog is up, which the waitFor conditions poll on.
		return null;
	}

	@Test
	public void routerFoundOnTheLanIsBoundAndReachedThroughTheCloud() throws Exception {
		// The id the cloud gives the new user; the bind checks below compare against it.
		String userId = CloudStub.addUser(PHONE, "abc12345");
		RouterStub.State router = RouterStub.state();
		final MainActivity_ main = cloudLogin(PHONE);

		// "+" is not tapped here: the search dialog is waited for as it comes up by itself after
		// the cloud login.
		TestUtil.waitFor("the router found on the LAN", 30, () -> shownWith(R.id.lv_add) != null);
		ListView found = (ListView) shownWith(R.id.lv_add).findViewById(R.id.lv_add);
		// The list can fill after the dialog shows, so its single row is waited for separately.
		TestUtil.waitFor("its row", 5, () -> found.getChildCount() == 1);
		assertEquals(router.name, ((TextView) found.getChildAt(0).findViewById(R.id.tv_zt_add)).getText().toString());
		((CheckBox) found.getChildAt(0).findViewById(R.id.cb_zt_zdd)).performClick();
		// Ticking the row's checkbox opens the bind AlertDialog; its positive button confirms the
		// bind.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The dialog holding bt_zt_bindclose is the bound confirmation; both the router's and the
		// cloud's record of the bind are checked only once it shows.
		TestUtil.waitFor("the bound confirmation", 20, () -> shownWith(R.id.bt_zt_bindclose) != null);
		assertEquals(userId, router.boundUser);
		assertEquals(1, CloudStub.boundRouters(userId).size());
		TextView name = (TextView) main.findViewById(R.id.tv_zhuangtai_lyname);
		// The tab's name field turns into the router's SSID once the router is reached through the
		// cloud.
		TestUtil.waitFor("the router's name through the cloud", 30, () -> router.ssid.equals(name.getText().toString()));
		// The device list was asked for more than once, and a router token at least once.
		assertTrue(CloudStub.requests("getDeviceListByUserId").size() >= 2);
		assertFalse(CloudStub.requests("router_gen_token").isEmpty());
		// The router's sysId is kept in "lan_session" under "sysid", the key RouterClientTest also
		// reads for the remote service.
		assertEquals(router.sysId, main.getSharedPreferences("lan_session", Context.MODE_PRIVATE).getString("sysid", ""));
		// The main screen stays open here, unlike the LAN-only bind in ZhuangtaiFragmentBindTest,
		// which ends by going back to login.
		assertFalse(main.isFinishing());
	}
}
