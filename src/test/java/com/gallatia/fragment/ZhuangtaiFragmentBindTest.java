package com.gallatia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11, LAN side: the status tab's "+" finds the router on the LAN and binds it to the user. */
@RunWith(RobolectricTestRunner.class)
public class ZhuangtaiFragmentBindTest {
	MainActivity_ main;

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
	}

	/**
	 * Opens the main screen logged in to the router for the cloud user userId ("" when the user
	 * logged in to the router only), searches with "+" and ticks the router found; returns the
	 * bind dialog.
	 */
	AlertDialog tickFoundRouter(String userId) throws Exception {
		Intent it = TestUtil.lanMain().putExtra("userId", userId);
		main = Robolectric.buildActivity(MainActivity_.class, it).setup().get();
		if (!userId.equals("")) {
			// MainActivity binds the signed-in user on every resume; the router is then unbound
			// again (as the tools tab's unbind leaves it), so that "+" has a router to add.
			TestUtil.waitFor("the bind on resume", 10, new TestUtil.Condition() {
				public boolean holds() {
					return RouterStub.state().boundUser != null;
				}
			});
			RouterStub.state().boundUser = null;
		}
		// the first tap on "+" opens the search dialog
		main.findViewById(R.id.im_zhuangtai_add).performClick();
		final Dialog search = ShadowDialog.getLatestDialog();
		search.findViewById(R.id.bt_zt_find).performClick();
		TestUtil.waitFor("the router found", 15, new TestUtil.Condition() {
			public boolean holds() {
				return ((ListView) search.findViewById(R.id.lv_add)).getChildCount() == 1;
			}
		});
		ListView found = (ListView) search.findViewById(R.id.lv_add);
		assertEquals(RouterStub.state().name, ZhuangtaiFragmentTest.text(found.getChildAt(0), R.id.tv_zt_add));
		found.getChildAt(0).findViewById(R.id.cb_zt_zdd).performClick();
		AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RouterStub.state().name, ZhuangtaiFragmentTest.text(bind.getWindow().getDecorView(), R.id.tv_add_newname));
		return bind;
	}

	/**
	 * The LAN's discovery address when a second router, bound to another user, is on it: each
	 * discovery request reaches the router stand-in, whose answer comes back, and then the
	 * neighbour's (the stand-in's answer with its own name, bound).
	 */
	static DatagramSocket lanWithBoundNeighbour() throws Exception {
		final DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.6", RouterStub.DISCOVER_PORT));
		new Thread(() -> {
			try (DatagramSocket router = new DatagramSocket(new InetSocketAddress(Stubs.ROUTER_IP, 0))) {
				while (true) {
					DatagramPacket ask = new DatagramPacket(new byte[1024], 1024);
					lan.receive(ask);
					router.send(new DatagramPacket(ask.getData(), ask.getLength(),
							InetAddress.getByName(Stubs.ROUTER_IP), RouterStub.DISCOVER_PORT));
					DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
					router.receive(answer);
					router.send(new DatagramPacket(answer.getData(), answer.getLength(), ask.getSocketAddress()));
					JSONObject neighbour = new JSONObject(new String(answer.getData(), 0, answer.getLength(),
							StandardCharsets.UTF_8));
					neighbour.getJSONObject("result").put("name", "Neighbour-R9").put("bind", 1);
					byte[] b = neighbour.toString().getBytes(StandardCharsets.UTF_8);
					lan.send(new DatagramPacket(b, b.length, ask.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		}).start();
		return lan;
	}

	@Test
	public void aNeighbourBoundToAnotherUserIsLeftOutOfTheSearch() throws Exception {
		DatagramSocket lan = lanWithBoundNeighbour();
		String discover = System.setProperty("gallatia.discover.host", "127.0.0.6");
		try {
			main = Robolectric.buildActivity(MainActivity_.class, TestUtil.lanMain()).setup().get();
			main.findViewById(R.id.im_zhuangtai_add).performClick();
			final Dialog search = ShadowDialog.getLatestDialog();
			search.findViewById(R.id.bt_zt_find).performClick();
			final ListView found = (ListView) search.findViewById(R.id.lv_add);
			TestUtil.waitFor("the search's answers", 15, () -> ZhuangtaiFragment.lv_name != null
					&& ZhuangtaiFragment.lv_name.size() == 1 && found.getChildCount() == 1);
			assertEquals(RouterStub.state().name, ZhuangtaiFragmentTest.text(found.getChildAt(0), R.id.tv_zt_add));
			assertTrue(search.isShowing());
		} finally {
			System.setProperty("gallatia.discover.host", discover);
			lan.close();
		}
	}

	@Test
	public void plusFindsTheRouterAndBindsIt() throws Exception {
		tickFoundRouter("u1001").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor("the bind done dialog", 15, new TestUtil.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog().findViewById(R.id.bt_zt_bindclose) != null;
			}
		});
		assertEquals("u1001", RouterStub.state().boundUser);
		// The app then asks the cloud for the user's routers (the remote side); a LAN login has no
		// cloud session, so it goes back to the login screen. Waited for, so that this does not
		// reach a later test's main screen.
		TestUtil.waitFor("the cloud step after the bind", 15, new TestUtil.Condition() {
			public boolean holds() {
				return main.isFinishing();
			}
		});
	}

	@Test
	public void routerOnlyLoginHasNoUserToBind() throws Exception {
		tickFoundRouter("").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor("the bind error", 15, new TestUtil.Condition() {
			public boolean holds() {
				return ShadowToast.showedToast(TestUtil.app().getString(R.string.toast_bind_error));
			}
		});
		assertNull(RouterStub.state().boundUser);
	}
}
