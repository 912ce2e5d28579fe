/*
 * Drives NetworkChangeServiece and its network receiver under Robolectric. Each test starts from
 * the state CloudTestUtil.returningUser gives in setUp. It then either logs a cloud user in
 * through remoteMain or builds the service directly, changes the networks the ConnectivityManager
 * shadow reports, and broadcasts CONNECTIVITY_ACTION. The checks read what follows: the
 * "lan_session" preferences, toasts, notifications, the main screen's badge and the status of a
 * running file task. Each test that builds the service destroys it in a finally block, whether its
 * checks pass or fail.
 */
package com.gallatia.file.service;

import static com.gallatia.fragment.ZhuangtaiBindRemoteTest.cloudLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KIRemoteFileItem;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.sdk.fileTask.KIFileTaskManager.KIFileTaskStatus;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 32: the background part; MainActivity_ starts NetworkChangeServiece, whose receiver hears the
 * network changes. The tests run in the order of their names, the first in a process that has had
 * no main screen yet.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkChangeServieceTest {
	/**
	 * Mobile number of this job's cloud account. cloudAccount registers it and stores it as the
	 * phone's remembered login.
	 */
	static final String PHONE = "13800000032";

	@Before
	public void setUp() throws Exception {
		// Resets cloud and router state and marks the guide as seen, so each test starts alike
		// whatever ran before.
		CloudTestUtil.returningUser();
	}

	/** A cloud user's main screen, once its status tab reaches the router through the cloud. */
	static MainActivity_ remoteMain() throws Exception {
		// Must precede cloudLogin, because the account, the bound router and the remembered
		// credentials have to exist before the login.
		CloudTestUtil.cloudAccount(PHONE);
		MainActivity_ main = cloudLogin(PHONE);
		TextView name = (TextView) main.findViewById(R.id.tv_zhuangtai_lyname);
		// The router's SSID appearing on the status tab shows the router session was obtained
		// through the cloud. Later steps rely on that session.
		TestUtil.waitFor("the router through the cloud", 30, () -> RouterStub.state().ssid.equals(name.getText().toString()));
		return main;
	}

	/** The sticky broadcast the system sends when the network changes. */
	static void networkChanged() {
		// Sent sticky so a receiver registered afterwards, when the service is created, still gets
		// the latest change. idle then runs the main-looper work the broadcast queued.
		TestUtil.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutLoginExtrasTheMainScreenKeepsTheStoredLogin() throws Exception {
		// The first launch carries host, r_session, userId and sessionid, which the main screen
		// keeps in "lan_session".
		Robolectric.buildActivity(MainActivity_.class,
				TestUtil.lanMain().putExtra("userId", "u32").putExtra("sessionid", "s32")).setup();
		// the app closed, the message notification is tapped: the main screen as getDefalutIntent opens it
		Robolectric.buildActivity(MainActivity_.class, new Intent(TestUtil.app(), MainActivity_.class).putExtra("flag", "ok"))
				.setup();
		// The second launch has only "flag", so these values must still be the first launch's. The
		// asserts fail if the extra-less launch overwrote them with empty strings.
		SharedPreferences kept = TestUtil.app().getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		assertEquals(Stubs.ROUTER_IP, kept.getString("host", ""));
		assertEquals("u32", kept.getString("userId", ""));
		assertEquals("s32", kept.getString("sessionid", ""));
	}

	@Test
	public void wifiSwitchesBetweenLanAndRemoteAndPushedMessagesAreShown() throws Exception {
		// Message id 32 exists in the cloud before login, and the notification is later looked up
		// under the same id 32.
		CloudStub.addMessage(32, "Firmware 1.3.4 is out", "2024-05-01 10:00");
		MainActivity_ main = remoteMain();
		SharedPreferences lan = main.getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		// A cloud login leaves the session in remote mode, the starting point of the switch
		// checked below.
		assertTrue(lan.getBoolean("isRemote", false));

		// The Intent the main screen started the service with is reused, so the service gets the
		// app's own extras.
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(NetworkChangeServiece.class.getName(), start.getComponent().getClassName());
		// Sent before the service exists; only stickiness lets its receiver see this change when
		// it registers.
		networkChanged(); // the phone is on the router's Wi-Fi
		ServiceController<NetworkChangeServiece> service = Robolectric.buildService(NetworkChangeServiece.class, start)
				.create().startCommand(0, 1);
		try {
			// Reading with a default of true means a missing key keeps the wait failing instead of
			// passing.
			TestUtil.waitFor("the switch to the LAN", 20, () -> !lan.getBoolean("isRemote", true));
			assertEquals(Stubs.ROUTER_IP, lan.getString("host", ""));
			assertTrue(ShadowToast.showedToast(main.getString(R.string.wangluo_wifi)));

			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			TestUtil.waitFor("the message's notification", 20, () -> shadowOf(nm).getNotification(32) != null);
			assertEquals("Firmware 1.3.4 is out",
					String.valueOf(shadowOf(nm).getNotification(32).extras.getCharSequence(Notification.EXTRA_TITLE)));
			TestUtil.waitFor("the badge", 5, () -> MainActivity.main_tab_new_tv.getVisibility() == View.VISIBLE);
			// The push query must carry the userId stored for the session, taken from the first
			// recorded searchPushMsg request.
			assertEquals(lan.getString("userId", ""),
					CloudStub.requests("searchPushMsg").get(0).getJSONObject("params").getString("userId"));

			// another Wi-Fi, where discovery finds no router: back to the cloud
			String router = System.setProperty("gallatia.discover.host", "127.0.0.9");
			try {
				networkChanged();
				TestUtil.waitFor("the switch to remote", 20, () -> lan.getBoolean("isRemote", false));
			} finally {
				System.setProperty("gallatia.discover.host", router);
			}
		} finally {
			service.destroy();
		}
	}

	@Test
	public void lostNetworkIsToldOnceAndPausesTransfers() throws Exception {
		// the login screen showing, no main screen yet: a change of network throws nothing
		Robolectric.buildActivity(LoginActivity.class).setup();
		// This one Intent is broadcast twice. It is sent first with only the login screen open, to
		// show a change before any main screen throws nothing. It is sent again after the network
		// is lost.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		TestUtil.app().sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity_ main = remoteMain();
		ServiceController<NetworkChangeServiece> service = Robolectric.buildService(NetworkChangeServiece.class,
				shadowOf(main).getNextStartedService()).create();
		// A nanoTime suffix keeps this run's folder apart from others on the router's disk.
		File dir = new File(Stubs.DISK, "sda1/net-" + System.nanoTime());
		dir.mkdirs();
		File local = Files.createTempDirectory("net").toFile();
		RandomAccessFile big = new RandomAccessFile(new File(dir, "big.bin"), "rw");
		// 64 MiB (64 << 20 bytes), large enough that the download is still running when the
		// network drops.
		big.setLength(64L << 20);
		big.close();
		final KIFileTask task = new KIRemoteFileItem("/sda1/" + dir.getName() + "/big.bin")
				.copyTo(new KILocalFileItem(local.getPath()));
		try {
			long end = System.currentTimeMillis() + 60000;
			// Waits until the task is running with nonzero progress, so the later pause interrupts
			// a real transfer. It polls every 2 ms for up to 60 seconds.
			while (task.getStatus() != KIFileTaskStatus.Running || task.getProgress() == 0) {
				assertTrue("the download to run", System.currentTimeMillis() < end);
				Thread.sleep(2);
			}

			ConnectivityManager cm = (ConnectivityManager) TestUtil.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network, with both Wi-Fi and mobile disconnected, is the state the
			// receiver must report as lost.
			shadowOf(cm).setActiveNetworkInfo(null);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
			// Counted before the broadcast, so exactly one new toast proves the loss is told once.
			int toasts = ShadowToast.shownToastCount();
			TestUtil.app().sendBroadcast(change);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(TestUtil.app().getString(R.string.wangluo_duankai), ShadowToast.getTextOfLatestToast());
			// A second's wait gives the transfer thread time to stop before its status is read.
			Thread.sleep(1000);
			assertEquals(KIFileTaskStatus.Pause, task.getStatus());
			assertFalse(new File(local, "big.bin").exists());
		} finally {
			service.destroy();
			// Removed from KIFileTaskManager so later tests do not find this task in the shared
			// task list.
			KIFileTaskManager.delKIFileTask(task.getId());
			for (File f : local.listFiles())
				f.delete();
			local.delete();
			new File(dir, "big.bin").delete();
			dir.delete();
		}
	}

	@Test
	public void withoutAMobileRadioALostWifiIsToldToo() throws Exception {
		// Built with no Intent and no main screen, so the receiver runs without any login extras.
		ServiceController<NetworkChangeServiece> service = Robolectric.buildService(NetworkChangeServiece.class).create();
		try {
			ConnectivityManager cm = (ConnectivityManager) TestUtil.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null mobile NetworkInfo models a device without a mobile radio. The lost Wi-Fi
			// must still be reported.
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
			Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
			TestUtil.app().sendBroadcast(change);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(TestUtil.app().getString(R.string.wangluo_duankai), ShadowToast.getTextOfLatestToast());
			// and so does ConnectionChangeReceiver, the other receiver of this broadcast
			int toasts = ShadowToast.shownToastCount();
			// Called directly rather than through a broadcast, so exactly one more toast comes
			// from this receiver alone.
			new ConnectionChangeReceiver().onReceive(TestUtil.app(), change);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
		} finally {
			service.destroy();
		}
	}
}
