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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the status tab shows the router and its disks from the router's own answers. */
@RunWith(RobolectricTestRunner.class)
public class ZhuangtaiFragmentTest {

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
	}

	/** MainActivity_ as LoginActivity starts it after a LAN login with this r_session. */
	static MainActivity_ openMain(Intent it) {
		return Robolectric.buildActivity(MainActivity_.class, it).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsRouterAndDisks() throws Exception {
		final MainActivity_ main = openMain(TestUtil.lanMain());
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
		File[] folders = Stubs.DISK.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		assertEquals(folders.length, rows.getCount());
		View first = rows.getView(0, null, disks);
		assertEquals("/dev/sda1", text(first, R.id.tv_dev));
		assertEquals(NetworkUtils.getHuamSize(new File(Stubs.DISK, "sda1").getTotalSpace()), text(first, R.id.tv_total));
	}

	@Test
	public void sessionTheRouterDoesNotKnowLogsOut() throws Exception {
		final MainActivity_ main = openMain(TestUtil.lanMain().putExtra("r_session", "stale-session"));
		final Intent[] next = new Intent[1];
		TestUtil.waitFor("the login screen", 20, new TestUtil.Condition() {
			public boolean holds() {
				return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
			}
		});

		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(next[0].getBooleanExtra("tuichu", false));
		assertTrue(main.isFinishing());
	}
}
