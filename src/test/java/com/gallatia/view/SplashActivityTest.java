/*
 * Tests of SplashActivity, run under Robolectric. Each test builds the activity, then
 * waitForNextActivity polls the main looper until an intent is started and the test checks that it
 * targets LoginActivity. Before building, some tests store guide_activity "false" in my_pref,
 * which makes the start a later one and brings in the countdown and router discovery. One test
 * reads the activity's private timer by reflection to see that it was cancelled. Another test
 * binds a UDP socket and points discovery at it through the gallatia.discover.host system
 * property, so that it can count the packets that arrive.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.TestUtil;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher screen shows its images and countdown, then moves on by itself. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Runs the main looper until the screen starts another one, or 10 s pass. */
	static Intent waitForNextActivity(SplashActivity splash) throws InterruptedException {
		// 100 rounds of a 100 ms sleep give the 10 s ceiling. On timeout the method returns null,
		// and callers dereference the result at once, so a timeout fails the test with a
		// NullPointerException.
		for (int i = 0; i < 100; i++) {
			// Idling runs the tasks posted to the main looper, such as callbacks that background
			// threads hand back to it, before the started list is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so each started screen is seen
			// once.
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void firstStartShowsBuiltInImagesAndGoesToLogin() throws Exception {
		// No preferences are set here, so the activity takes the first-start path.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertNotNull(((ImageView) splash.findViewById(R.id.im_splash)).getDrawable());
		assertNotNull(((ImageView) splash.findViewById(R.id.im_splash2)).getDrawable());
		// The built-in images were checked above, before waiting, because the screen moves on by
		// itself.
		Intent next = waitForNextActivity(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void laterStartCountsDownAndGoesToLoginWhenNoRouterAnswers() throws Exception {
		// commit() writes synchronously, so onCreate already sees the later-start flag.
		RuntimeEnvironment.getApplication().getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
				.putString("guide_activity", "false").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// Idling lets the first countdown tick, which the timer posts to the main looper, set the
		// text.
		shadowOf(Looper.getMainLooper()).idle();
		TextView countdown = (TextView) splash.findViewById(R.id.tv_guanggao_time);
		// the countdown runs on a timer of its own from 5 s down
		assertTrue(countdown.getText().toString().matches("[1-5]s"));
		Intent next = waitForNextActivity(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The first_notlan extra tells LoginActivity that no router answered on the LAN.
		assertTrue(next.getBooleanExtra("first_notlan", false));
		// the countdown's timer ended with it
		Field timer = SplashActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// Timer.schedule throws IllegalStateException once the timer has been cancelled. On a live
		// timer the 60 s task is accepted, never fires during the test, and the next line fails.
		try {
			((Timer) timer.get(splash)).schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			fail("the countdown's timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void linkWithoutItsParamsStillStarts() throws Exception {
		// A share link with no query parameters must not stop the splash from reaching login.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.share-host.example/share"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();

		assertEquals(LoginActivity.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
	}

	@Test
	public void cloudUserWithNeitherCloudNorRouterIsNotRetriedAfterTheSplash() throws Exception {
		// a returning cloud user on a Wi-Fi with neither the cloud nor a router (no stand-in runs)
		TestUtil.network(ConnectivityManager.TYPE_WIFI);
		// Marks the guide as seen, and the Person preferences below hold a cloud account, so the
		// start is a returning cloud user's.
		TestUtil.app().getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("guide_activity", "false")
				.commit();
		TestUtil.app().getSharedPreferences("Person", Context.MODE_PRIVATE).edit().putString("person_name", "13800000001")
				.putString("person_password", "abc12345").commit();
		// discovery goes where this socket counts what reaches it
		DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.9", 9601));
		// The 20 ms timeout keeps each evaluation of the wait condition short when no packet
		// arrives.
		lan.setSoTimeout(20);
		// setProperty returns the previous value, which the finally block puts back.
		String router = System.setProperty("gallatia.discover.host", "127.0.0.9");
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent next = waitForNextActivity(splash);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

			// the round running when the splash ended finishes (a discovery waits 3 s), then no more
			long[] last = { System.currentTimeMillis() };
			// Each packet received resets last. The condition holds after 8000 ms with no packet,
			// longer than the 3 s discovery wait. For example, a packet at 2 s and none after that
			// make it hold at about 10 s, well within the 30 s limit.
			TestUtil.waitFor("the discoveries to stop", 30, () -> {
				try {
					lan.receive(new DatagramPacket(new byte[1024], 1024));
					last[0] = System.currentTimeMillis();
				} catch (SocketTimeoutException none) {
				}
				return System.currentTimeMillis() - last[0] > 8000;
			});
		} finally {
			System.setProperty("gallatia.discover.host", router);
			lan.close();
		}
	}
}
