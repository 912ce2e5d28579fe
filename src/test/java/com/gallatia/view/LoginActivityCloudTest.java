/*
 * Runs the login screen's cloud account paths against the cloud and router stubs: login over
 * mobile data, the LAN fallback when the cloud gives no answer, registration, password reset and
 * the refusal toasts. Each test starts from CloudTestUtil.returningUser(). loginPanel, logIn and
 * safeCodeStep drive the screen to a given panel, and started fetches the next activity the screen
 * opens. Removing the gallatia.cloud system property and running the Runnable stored there is the
 * step these tests take to leave the cloud without an answer, after which only the router stub
 * replies.
 */
package com.gallatia.view;

import static com.gallatia.CloudTestUtil.shown;
import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.sdk.router.KIServiceImpl;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.renvibex.chosecountry.country.CountryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 (cloud side), 4 and 5: the cloud account on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityCloudTest {
	/**
	 * The account number shared by most tests. The register test in
	 * smsCodeButtonsCanAskAgainWhenTheCloudDoesNotAnswer uses another number, since this one is
	 * already added.
	 */
	static final String PHONE = "13800000004";

	@Before
	public void setUp() throws Exception {
		CloudTestUtil.returningUser();
	}

	/**
	 * Builds the login screen and taps the index login button to reach the login panel; logIn and
	 * safeCodeStep start from here.
	 */
	static LoginActivity loginPanel() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_index).performClick();
		return login;
	}

	/** The login panel with user and password entered and the login button pressed. */
	static LoginActivity logIn(String user, String password) {
		LoginActivity login = loginPanel();
		login.et_yonghuming.setText(user);
		login.et_password.setText(password);
		login.btn_login_lg.performClick();
		return login;
	}

	/**
	 * Throws a NullPointerException if no toast has been shown yet.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	static String string(int id) {
		return TestUtil.app().getString(id);
	}

	@Test
	public void cloudUserLogsInToTheCloudOnMobileDataAndReachesTheMainScreen() throws Exception {
		String userId = CloudStub.addUser(PHONE, "abc12345");
		CloudTestUtil.bindRouter(userId);
		// With a bound router and mobile data as the network type, the login must go through the
		// cloud.
		TestUtil.network(ConnectivityManager.TYPE_MOBILE);
		LoginActivity login = logIn(PHONE, "abc12345");

		// The intent the login starts, obtained through CloudTestUtil.started with a limit of 20.
		Intent next = started(login, 20);
		assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(userId, next.getStringExtra("userId"));
		// The session id passed on must be one the cloud stub issued for this user, and the phone
		// number must be kept under person_name in the Person preferences.
		assertEquals(userId, CloudStub.sessionUser(next.getStringExtra("sessionid")));
		assertEquals(PHONE, TestUtil.app().getSharedPreferences("Person", Context.MODE_PRIVATE)
				.getString("person_name", ""));

		// The main screen shows the bound router's name (its SSID), asked through the cloud's relay.
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
		TextView name = (TextView) main.findViewById(R.id.tv_zhuangtai_lyname);
		// The label is filled asynchronously, so the test waits for it to equal the stub's SSID,
		// then checks that a router_summary_info request reached the cloud stub.
		TestUtil.waitFor("the router's name", 30, () -> RouterStub.state().ssid.equals(name.getText().toString()));
		assertFalse(CloudStub.requests("router_summary_info").isEmpty());
	}

	@Test
	public void withoutAnAnswerFromTheCloudTheBoundRouterIsReachedOnTheLan() throws Exception {
		String userId = CloudStub.addUser(PHONE, "abc12345");
		CloudTestUtil.bindRouter(userId);
		// what an earlier cloud login left on the phone
		TestUtil.app().getSharedPreferences("lan_session", Context.MODE_PRIVATE).edit()
				.putString("userId", userId).putString("sysid", RouterStub.state().sysId).commit();
		((Runnable) System.getProperties().remove("gallatia.cloud")).run();
		// The cloud now gives no answer, yet the same credentials must lead to the main screen
		// with the router stub's address as host and the stored userId.
		LoginActivity login = logIn(PHONE, "abc12345");

		Intent next = started(login, 30);
		assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(Stubs.ROUTER_IP, next.getStringExtra("host"));
		assertEquals(userId, next.getStringExtra("userId"));
		// The r_session extra must be a session the router stub actually holds.
		assertTrue(RouterStub.state().sessions.contains(next.getStringExtra("r_session")));

		// a router bound to another account refuses the token
		RouterStub.state().boundUser = "another";
		// Same credentials, but the router stub's bound user no longer matches, so the login must
		// end in a showing dialog and start no activity.
		LoginActivity again = logIn(PHONE, "abc12345");
		// A ProgressDialog does not count; only a showing dialog of another kind ends the wait.
		TestUtil.waitFor("the failure dialog", 30, () -> ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void aRegisterCheckWithoutAnAnswerFromTheCloudIsNoSuccess() throws Exception {
		((Runnable) System.getProperties().remove("gallatia.cloud")).run();
		// registerCheck returns 0 here, which the test takes as no success.
		assertEquals(0, new KIServiceImpl().registerCheck("86", PHONE, "1234"));
	}

	@Test
	public void emptyFieldsAndAWrongCloudPasswordAreToldApart() throws Exception {
		CloudStub.addUser(PHONE, "abc12345");
		LoginActivity login = loginPanel();

		login.et_yonghuming.setText("");
		login.et_password.setText("abc12345");
		login.btn_login_lg.performClick();
		// An empty user name is refused at once with toast_yhm_null. An empty password instead
		// disables the button, so no toast comes for it.
		assertEquals(string(R.string.toast_yhm_null), toast());
		login.et_yonghuming.setText(PHONE);
		login.et_password.setText("");
		assertFalse(login.btn_login_lg.isEnabled());
		login.et_password.setText("wrong123");
		login.btn_login_lg.performClick();
		// The wrong password's toast is the second one shown, so the wait counts toasts and then
		// expects dl_error.
		TestUtil.waitFor("the failed login", 20, () -> ShadowToast.shownToastCount() == 2);
		assertEquals(string(R.string.dl_error), toast());
	}

	@Test
	public void registersAnAccountWithPictureAndSmsCodes() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_reg_index).performClick();
		// The picture code loads asynchronously; waiting for the drawable ensures picId is set
		// before it is used.
		TestUtil.waitFor("the picture code", 10, () -> login.im_piccode.getDrawable() != null);

		login.rl_choose_qh.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
		// The area code picker is started for result with request code 12. The test builds
		// CountryActivity itself and hands its result back through receiveResult.
		assertEquals(12, pick.requestCode);
		CountryActivity country = Robolectric.buildActivity(CountryActivity.class, pick.intent).setup().get();
		ListView countries = (ListView) shadowOf(country).getContentView();
		// Whichever country row 3 holds, the field must show its name followed by its number. The
		// stored account must later hold that number without the leading plus.
		countries.performItemClick(null, 3, 3);
		Intent picked = shadowOf(country).getResultIntent();
		shadowOf(login).receiveResult(pick.intent, shadowOf(country).getResultCode(), picked);
		String number = picked.getStringExtra("countryNumber");
		assertEquals(picked.getStringExtra("countryName") + number, login.editText_reg_quhao.getText().toString());

		login.editText_reg_userPhone.setText(PHONE);
		// The cloud stub gives the picture code for the picId the screen holds, so the right code
		// is typed.
		login.editText_reg_userPass.setText(CloudStub.captchaCode(login.picId));
		login.layout_regist.findViewById(R.id.btn_reg_next).performClick();
		// Each later step advances only when the cloud stub answers, so every step waits for its
		// panel to be shown.
		TestUtil.waitFor("the SMS code step", 10, () -> shown(login.layout_regtemp2));
		login.btn_reg_code.performClick();
		TestUtil.waitFor("the SMS code", 10, () -> CloudStub.smsCode(PHONE) != null);
		login.editText_reg_code.setText(CloudStub.smsCode(PHONE));
		login.btn_reg_next.performClick();
		TestUtil.waitFor("the password step", 10, () -> shown(login.layout_regtemp3));
		login.editText_reg_inputpassword.setText("abc12345");
		login.editText_reg_inputpassword2.setText("abc12345");
		login.btn_reg_region.performClick();
		TestUtil.waitFor("the success panel", 10, () -> shown(login.layout_regtemp4));

		CloudStub.User user = CloudStub.user(PHONE);
		assertNotNull(user);
		assertEquals("abc12345", user.password);
		assertEquals(number, "+" + user.areaCode);
	}

	@Test
	public void smsCodeButtonsCanAskAgainWhenTheCloudDoesNotAnswer() throws Exception {
		CloudStub.addUser(PHONE, "abc12345");
		LoginActivity reg = Robolectric.buildActivity(LoginActivity.class).setup().get();
		reg.findViewById(R.id.btn_reg_index).performClick();
		TestUtil.waitFor("the picture code", 10, () -> reg.im_piccode.getDrawable() != null);
		reg.editText_reg_userPhone.setText("13800000104");
		reg.editText_reg_userPass.setText(CloudStub.captchaCode(reg.picId));
		reg.layout_regist.findViewById(R.id.btn_reg_next).performClick();
		TestUtil.waitFor("the SMS code step", 10, () -> shown(reg.layout_regtemp2));
		// Both SMS buttons are brought to their code step first, while the cloud still answers.
		LoginActivity safe = safeCodeStep();

		((Runnable) System.getProperties().remove("gallatia.cloud")).run();
		// After the cloud stops answering, each tap must leave its button enabled again once the
		// request goes unanswered.
		reg.btn_reg_code.performClick();
		safe.btn_safe_getcode.performClick();
		TestUtil.waitFor("both buttons free again", 20, () -> reg.btn_reg_code.isEnabled() && safe.btn_safe_getcode.isEnabled());
	}

	/** The forgotten-password panel of PHONE at its SMS code step, past the picture code. */
	static LoginActivity safeCodeStep() throws Exception {
		LoginActivity login = loginPanel();
		// The forgotten-password panel has its own picture view, but its code is still looked up
		// through the same picId field.
		login.findViewById(R.id.login_forgetpass).performClick();
		TestUtil.waitFor("the picture code", 10, () -> login.im_safe_piccode.getDrawable() != null);

		login.editText_safe_userPhone.setText(PHONE);
		login.editText_safe_userPass.setText(CloudStub.captchaCode(login.picId));
		login.layout_safe.findViewById(R.id.btn_safe_next1).performClick();
		TestUtil.waitFor("the SMS code step", 10, () -> shown(login.layout_safe_code));
		return login;
	}

	@Test
	public void forgottenPasswordIsResetWithPictureAndSmsCodes() throws Exception {
		CloudStub.addUser(PHONE, "abc12345");
		LoginActivity login = safeCodeStep();
		// The reset completes only if the SMS code and the new password, typed twice, pass each
		// step. The cloud stub's stored password must then change.
		login.btn_safe_getcode.performClick();
		TestUtil.waitFor("the SMS code", 10, () -> CloudStub.smsCode(PHONE) != null);
		login.editText_safe_code.setText(CloudStub.smsCode(PHONE));
		login.layout_safe.findViewById(R.id.btn_safe_next2).performClick();
		TestUtil.waitFor("the new password step", 10, () -> shown(login.layout_safe_pass));
		login.editText_safe_password.setText("xyz67890");
		login.editText_safe_password2.setText("xyz67890");
		login.btn_safe_next3.performClick();
		TestUtil.waitFor("the success panel", 10, () -> shown(login.layout_safe_susscess));

		assertEquals("xyz67890", CloudStub.user(PHONE).password);
	}
}
