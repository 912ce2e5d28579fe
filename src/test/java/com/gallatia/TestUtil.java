package com.gallatia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.MainActivity_;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What every job's test needs: the stand-ins, a Wi-Fi network, and waiting for the app's threads. */
public class TestUtil {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until cond holds; fails after seconds. */
	public static void waitFor(String what, int seconds, Condition cond) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.holds())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Starts the stand-ins and puts the phone on Wi-Fi, the LAN the router is on. */
	public static void lan() throws Exception {
		Stubs.startAll();
		network(ConnectivityManager.TYPE_WIFI);
	}

	/** Puts the phone on a connected network of type (a ConnectivityManager.TYPE_*). */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The Intent a LAN login starts MainActivity_ with: the router's host and a new r_session of it. */
	public static Intent lanMain() throws Exception {
		String rSession = new RouterServiceImpl(new RouterNetServiceHttpImpl("http://" + Stubs.ROUTER_IP + ":80/gallatia.cgi"))
				.router_login("gallatia", RouterStub.state().password).getJSONObject("result").getString("r_session");
		return new Intent(app(), MainActivity_.class).putExtra("host", Stubs.ROUTER_IP).putExtra("r_session", rSession);
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
