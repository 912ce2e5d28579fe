/*
 * Builds MainActivity_ after a LAN login and checks the status tab against RouterStub's state. The
 * tab shows the version, SSID, internet and WAN fields, and one disk row for each folder of
 * Stubs.DISK. Repeated taps on the status icon keep the single polling thread, and that thread
 * ends with the screen. A session the router does not know sends the app back to the login screen.
 * Before each test, LAN mode is set up and the router state is reset. openMain and text are shared
 * with ZhuangtaiFragmentBindTest. pollers identifies polling threads by the runtime class of the
 * fragment's runnable3 field.
 */
package com.gallatia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: the status tab shows the router and its disks from the router's own answers. */
@RunWith(RobolectricTestRunner.class)
public class ZhuangtaiFragmentTest {

	@Before
	public void router() throws Exception {
		// Each test starts from a reset router state, so a bind or session left by an earlier test
		// does not carry over.
		TestUtil.lan();
		RouterStub.reset();
	}

	/** MainActivity_ as LoginActivity starts it after a LAN login with this r_session. */
	static MainActivity_ openMain(Intent it) {
		// setup() runs create, start and resume, so the status tab has begun its requests before
		// the caller starts waiting.
		return Robolectric.buildActivity(MainActivity_.class, it).setup().get();
	}

	/**
	 * Fails with a ClassCastException if the id is not a TextView, or a NullPointerException if
	 * root does not hold it.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsRouterAndDisks() throws Exception {
		final MainActivity_ main = openMain(TestUtil.lanMain());
		// The version field and the disk list's adapter are set independently, so both are waited
		// for before any field is read.
		TestUtil.waitFor("the router's status", 20, new TestUtil.Condition() {
			public boolean holds() {
				return text(main.getWindow().getDecorView(), R.id.tv_banbenhao).equals(RouterStub.state().version)
						&& ((ListView) main.findViewById(R.id.lv_zhuangtai)).getAdapter() != null;
			}
		});

		RouterStub.State router = RouterStub.state();
		assertEquals(router.ssid, text(main.getWindow().getDecorView(), R.id.tv_zhuangtai_lyname));
		assertEquals(main.getString(R.string.zhuangtai_internet_yes), text(main.getWindow().getDecorView(), R.id.tv_internet));
		assertEquals(router.wanIp, text(main.getWindow().getDecorView(), R.id.tv_wan_ip));
		ListView disks = (ListView) main.findViewById(R.id.lv_zhuangtai);
		ListAdapter rows = disks.getAdapter();
		// Only directories count, so a plain file at the top of Stubs.DISK adds no expected row.
		File[] folders = Stubs.DISK.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		// One row per disk folder, e.g. folders sda1 and sdb1 give a count of 2.
		assertEquals(folders.length, rows.getCount());
		// getView with no view to reuse builds row 0 straight from the adapter, without the
		// ListView having laid it out.
		View first = rows.getView(0, null, disks);
		assertEquals("/dev/sda1", text(first, R.id.tv_dev));
		// The total column is sda1's total space as NetworkUtils.getHuamSize formats it.
		assertEquals(NetworkUtils.getHuamSize(new File(Stubs.DISK, "sda1").getTotalSpace()), text(first, R.id.tv_total));
	}

	/** The threads running the status poll of tab's class, of those not in older. */
	static Set<Thread> pollers(ZhuangtaiFragment tab, Set<Thread> older) throws Exception {
		// runnable3 is private, so it is read by reflection. Its runtime class name is what a
		// thread running it shows in its stack frames.
		Field loop = ZhuangtaiFragment.class.getDeclaredField("runnable3");
		loop.setAccessible(true);
		String cls = loop.get(tab).getClass().getName();
		Set<Thread> found = new HashSet<Thread>();
		// A thread counts when any frame is in that class and it was not in older. The Set keeps
		// it once even when several frames match.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().equals(cls) && !older.contains(t.getKey()))
					found.add(t.getKey());
			}
		}
		return found;
	}

	@Test
	public void tapsOnTheStatusIconKeepOnePollerWhichEndsWithTheScreen() throws Exception {
		// Snapshot taken before the screen exists, so pollers left by earlier tests are not
		// mistaken for this screen's.
		Set<Thread> older = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class, TestUtil.lanMain()).setup();
		final MainActivity_ main = screen.get();
		TestUtil.waitFor("the router's status", 20,
				() -> text(main.getWindow().getDecorView(), R.id.tv_banbenhao).equals(RouterStub.state().version));
		ZhuangtaiFragment tab = (ZhuangtaiFragment) main.getSupportFragmentManager().getFragments().get(0);
		Set<Thread> poller = pollers(tab, older);
		// Exactly one polling thread after the first status has shown.
		assertEquals(1, poller.size());
		for (int i = 0; i < 3; i++) {
			// a tap counts once the last one's spinning ended
			TestUtil.waitFor("the status icon", 10, () -> !ZhuangtaiFragment.clicked);
			main.findViewById(R.id.im_zt_click).performClick();
		}
		// The same set after three taps: no tap started another poller.
		assertEquals(poller, pollers(tab, older));

		// Ending the screen's lifecycle must stop the poller. The one thread found earlier is
		// polled until it is no longer alive.
		screen.pause().stop().destroy();
		TestUtil.waitFor("the poller to end", 20, () -> !poller.iterator().next().isAlive());
	}

	@Test
	public void sessionTheRouterDoesNotKnowLogsOut() throws Exception {
		final MainActivity_ main = openMain(TestUtil.lanMain().putExtra("r_session", "stale-session"));
		// A one-element array, so the anonymous Condition can keep the intent it finds.
		final Intent[] next = new Intent[1];
		TestUtil.waitFor("the login screen", 20, new TestUtil.Condition() {
			public boolean holds() {
				// getNextStartedActivity hands each started intent out once, so it is stored as
				// soon as it is non-null.
				return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
			}
		});

		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The login screen is started with "tuichu" set to true, and the main screen finishes.
		assertTrue(next[0].getBooleanExtra("tuichu", false));
		assertTrue(main.isFinishing());
	}
}
