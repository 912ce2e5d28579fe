/*
 * Robolectric tests of the person tab for a cloud user. personTab logs in through LoginActivity,
 * builds the main screen from the intent that login starts, waits until it shows the bound
 * router's ssid, and opens the tab. The tests drive the bound-router list: switching routers,
 * unbinding by swiping a row and tapping its menu button, and dropping routers unbound elsewhere.
 * They also open the message, feedback, website, account-change and logout entries.
 * MainActivity.newMessageNum is static, so noNewMessage clears it after every test.
 */
package com.gallatia.fragment;

import static com.gallatia.CloudTestUtil.shown;
import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;
import com.gallatia.view.GetMessageActivity_;
import com.gallatia.view.GuanwangActivity_;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.PersonLoginActivity_;
import com.gallatia.view.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 30: the person tab of a cloud user. */
@RunWith(RobolectricTestRunner.class)
public class PersonFragmentTest {
	/**
	 * PHONE is both the login name and the source of the masked name. OFFICE is the sys id of a
	 * second router bound to the same account.
	 */
	static final String PHONE = "13800000030";
	static final String OFFICE = "GR100A0030";

	/**
	 * A returning cloud user (see CloudTestUtil.cloudAccount) logs in on the login screen; the
	 * main screen it opens settles on the bound router, and its person tab is opened.
	 */
	public static MainActivity_ personTab(String phone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// btn_login_index comes before the fields are filled, and btn_login_lg submits them.
		login.findViewById(R.id.btn_login_index).performClick();
		((EditText) login.findViewById(R.id.editText_userName)).setText(phone);
		((EditText) login.findViewById(R.id.editText_password)).setText("abc12345");
		login.findViewById(R.id.btn_login_lg).performClick();
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, started(login, 20)).setup().get();
		// The router's ssid in tv_zhuangtai_lyname shows that the main screen has settled on the
		// bound router before the person tab is used.
		TestUtil.waitFor("the router's name", 30,
				() -> RouterStub.state().ssid.equals(text(main, R.id.tv_zhuangtai_lyname)));
		main.findViewById(R.id.person_layout).performClick();
		TestUtil.waitFor("the person tab", 10, () -> main.findViewById(R.id.tv_person) != null);
		return main;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String toast() {
		// valueOf turns a missing toast into "null", so equals checks against it never throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The next activity screen started that is a cls, skipping others (the status tab's). */
	public static Intent opened(Activity screen, Class<?> cls) {
		Intent it;
		do {
			it = shadowOf(screen).getNextStartedActivity();
			assertNotNull(cls.getSimpleName() + " started", it);
		} while (it.getComponent() == null || !it.getComponent().getClassName().equals(cls.getName()));
		return it;
	}

	/** Picks row of the bound routers and taps the switch button. */
	static void switchTo(MainActivity_ main, ListView routers, int row) throws Exception {
		// Switching shows the same toast text every time, so the old toast is cleared; otherwise
		// the second switch's wait would end at once.
		ShadowToast.reset();
		// The row index is also passed as the item id.
		routers.performItemClick(routers.getChildAt(row), row, row);
		main.findViewById(R.id.bt_person_jcbdsubmit).performClick();
		TestUtil.waitFor("the switch", 20,
				() -> main.getString(R.string.toast_person_qiehuanOk).equals(toast()));
	}

	/** A finger swiping row to the left, as on the screen. */
	static void swipeLeft(ListView list, int row) {
		View v = list.getChildAt(row);
		// The swipe starts at 80% of the list's width on the row's vertical middle.
		float y = v.getTop() + v.getHeight() / 2f, x = list.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		// Down, two moves and up, 20 ms apart, carry the finger 200 pixels left. Each event is
		// recycled once dispatched.
		float[] xs = { x, x - 40, x - 120, x - 200 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idling runs what the swipe posted on the main thread, so the row's menu is laid out
		// before button searches for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The button titled title in the view tree under root, or null. */
	static View button(View root, String title) {
		// Depth-first over the tree: any TextView, Button included, whose text equals title
		// matches. The first in child order wins.
		if (root instanceof TextView && title.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), title);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@After
	public void noNewMessage() {
		// newMessageNum is static, so a value a test sets would otherwise carry into the next
		// test.
		MainActivity.newMessageNum = 0;
	}

	@Test
	public void shortNameIsMaskedAndARouterUnboundElsewhereLeavesTheList() throws Exception {
		CloudTestUtil.returningUser();
		String userId = CloudTestUtil.cloudAccount("1380037");
		CloudStub.bindRouter(userId, OFFICE, "Office", false);
		MainActivity_ main = personTab("1380037");
		// The name is only seven digits, and all but the first three are starred. An eleven-digit
		// name keeps its last four, as 138****0030 shows.
		assertEquals("138****", text(main, R.id.tv_person));

		main.findViewById(R.id.ll_person_bind).performClick();
		ListView routers = (ListView) main.findViewById(R.id.lv_person_bind);
		TestUtil.waitFor("the bound routers", 20, () -> routers.getChildCount() == 2);
		// the office router is unbound from another phone, then this one unbinds the home router
		CloudStub.unbindRouter(userId, OFFICE);
		swipeLeft(routers, 0);
		button(routers.getChildAt(0), main.getString(R.string.person_unbind)).performClick();
		TestUtil.waitFor("the empty list", 20, () -> "0".equals(text(main, R.id.tv_bind_num)));
		TestUtil.waitFor("no rows", 5, () -> routers.getChildCount() == 0);
	}

	@Test
	public void personTabShowsTheAccountItsRoutersAndItsPages() throws Exception {
		CloudTestUtil.returningUser();
		String userId = CloudTestUtil.cloudAccount(PHONE);
		String home = RouterStub.state().sysId;
		CloudStub.bindRouter(userId, OFFICE, "Office", false);
		// as the push-message poll (job 32) leaves it when a message came
		MainActivity.newMessageNum = 1;
		MainActivity_ main = personTab(PHONE);

		assertEquals("138****0030", text(main, R.id.tv_person));
		assertTrue(shown(main.findViewById(R.id.tv_message_new)));

		// bound routers: pick the office router and switch, then back home
		main.findViewById(R.id.ll_person_bind).performClick();
		ListView routers = (ListView) main.findViewById(R.id.lv_person_bind);
		TestUtil.waitFor("the bound routers", 20, () -> routers.getChildCount() == 2);
		// The list shows the stub's home router first and the office router second, and switchTo
		// relies on that order.
		assertEquals("2", text(main, R.id.tv_bind_num));
		assertEquals(RouterStub.state().name, ((TextView) routers.getChildAt(0).findViewById(R.id.tv_pb_name)).getText());
		assertEquals("Office", ((TextView) routers.getChildAt(1).findViewById(R.id.tv_pb_name)).getText());
		switchTo(main, routers, 1);
		// Switching to the office router and back must give the home sys id again, with a new
		// session that the stub knows and that differs from the one held before.
		assertEquals(OFFICE, KIRouterService.getSysId());
		String old = KIRouterService.getR_session();
		switchTo(main, routers, 0);
		assertEquals(home, KIRouterService.getSysId());
		assertTrue(RouterStub.state().sessions.contains(KIRouterService.getR_session()));
		assertFalse(old.equals(KIRouterService.getR_session()));

		// swipe the home router's row and tap its menu's unbind
		swipeLeft(routers, 0);
		View unbind = button(routers.getChildAt(0), main.getString(R.string.person_unbind));
		assertNotNull("the row's menu", unbind);
		unbind.performClick();
		TestUtil.waitFor("the unbind", 20, () -> main.getString(R.string.toast_jcbd_over).equals(toast()));
		// The home router's unbind clears its user on the stub and leaves only OFFICE bound to the
		// cloud account.
		assertNull(RouterStub.state().boundUser);
		assertEquals(Arrays.asList(OFFICE), CloudStub.boundRouters(userId));
		main.findViewById(R.id.layout_personbind_back).performClick();

		main.findViewById(R.id.ll_person_xxzx).performClick();
		opened(main, GetMessageActivity_.class);
		// Opening the message entry must clear the static main_tab_new_tv badge that newMessageNum
		// = 1 raised.
		assertFalse(shown(MainActivity.main_tab_new_tv));

		main.findViewById(R.id.ll_person_yhfk).performClick();
		assertTrue(shown(main.findViewById(R.id.ll_person_yjfk)));
		// The feedback page loads its address into web_yhfk, and its back button returns to the
		// ll_person_shouye panel.
		assertEquals("http://forum.example/", shadowOf((WebView) main.findViewById(R.id.web_yhfk)).getLastLoadedUrl());
		main.findViewById(R.id.layout_personfk_back).performClick();
		assertTrue(shown(main.findViewById(R.id.ll_person_shouye)));

		main.findViewById(R.id.ll_person_guanwang).performClick();
		opened(main, GuanwangActivity_.class);

		main.findViewById(R.id.tv_person_qiehuan).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.person_qiehuan_tishi), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so the dialog's work runs before PersonLoginActivity_ is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		opened(main, PersonLoginActivity_.class);

		main.findViewById(R.id.layout_person_tuichu).performClick();
		// Logging out starts LoginActivity with the tuichu extra set to true and finishes the main
		// screen.
		assertTrue(opened(main, LoginActivity.class).getBooleanExtra("tuichu", false));
		assertTrue(main.isFinishing());
	}
}
