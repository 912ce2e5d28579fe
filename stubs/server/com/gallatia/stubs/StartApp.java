package com.gallatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;
import com.gallatia.view.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start command (README): starts the stand-ins, launches SplashActivity under Robolectric as
 * the launcher does for a returning user on the router's Wi-Fi, lets it log in over the LAN and
 * reach the main screen, opens each tab, and saves a picture of each screen to target/screens/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		Stubs.startAll();
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The guide was seen on an earlier start.
		app.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("guide_activity", "false").commit();
		SCREENS.mkdirs();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		save(splash, "1-splash");
		Intent next = null;
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
			Thread.sleep(100);
		}
		System.out.println("Splash started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
		if (next == null || !next.getComponent().getClassName().equals(MainActivity_.class.getName()))
			return;
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
		int[] tabs = { R.id.zhuangtai_layout, R.id.luyou_layout, R.id.wenjian_layout, R.id.gj_layout, R.id.person_layout };
		String[] names = { "2-status", "3-router", "4-files", "5-tools", "6-person" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			for (int j = 0; j < 30; j++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			save(main, names[i]);
		}
	}

	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + name);
	}
}
