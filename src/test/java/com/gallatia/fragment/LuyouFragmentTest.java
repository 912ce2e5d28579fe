/*
 * Robolectric test of the router tab in LAN mode: the device list matches the stub's devices, a
 * row's click shows its details, and the two switches of that device change its rights on the
 * router stub. The @Before method resets the stub, so device data edited by a test does not leak
 * into the next.
 */
package com.gallatia.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the router tab lists the router's devices, shows one, and its switches change it on the router. */
@RunWith(RobolectricTestRunner.class)
public class LuyouFragmentTest {

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
	}

	@Test
	public void devicesTheirDetailsAndSwitches() throws Exception {
		// The second device is used. Its storage is set to 0 before the main screen opens, so its
		// switch starts off and a tap turns it on.
		final RouterStub.Device pc = RouterStub.state().devices.get(1);
		pc.storage = 0;
		final MainActivity_ main = ZhuangtaiFragmentTest.openMain(TestUtil.lanMain());
		main.findViewById(R.id.luyou_layout).performClick();
		TestUtil.waitFor("the devices", 20, new TestUtil.Condition() {
			public boolean holds() {
				ListView list = (ListView) main.findViewById(R.id.lv_shebei);
				// The wait holds until there is one row for every stub device, so the later
				// getChildAt(1) has a row to return.
				return list != null && list.getChildCount() == RouterStub.state().devices.size();
			}
		});

		ListView list = (ListView) main.findViewById(R.id.lv_shebei);
		View row = list.getChildAt(1);
		assertEquals(pc.name, ZhuangtaiFragmentTest.text(row, R.id.tv_name));
		// An item click, rather than a view click, is what opens the ll_xiangxi details of that
		// row.
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		View root = main.getWindow().getDecorView();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_xiangxi).getVisibility());
		assertEquals(pc.name, ZhuangtaiFragmentTest.text(root, R.id.tv_sbname));
		assertEquals(pc.ip, ZhuangtaiFragmentTest.text(root, R.id.tv_sbip));
		assertEquals(pc.mac, ZhuangtaiFragmentTest.text(root, R.id.tv_sbmac));

		// each switch shows the router's setting, so a tap turns internet off and storage on
		main.findViewById(R.id.sw_internet1).performClick();
		main.findViewById(R.id.sw_gongxiang1).performClick();
		TestUtil.waitFor("the device's new rights on the router", 20, new TestUtil.Condition() {
			public boolean holds() {
				return pc.internet == 0 && pc.storage == 1;
			}
		});
		// The first device keeps internet at 1, so the switches changed only the picked device.
		assertEquals(1, RouterStub.state().devices.get(0).internet);
	}
}
