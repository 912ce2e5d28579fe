package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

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
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void firstStartShowsBuiltInImagesAndGoesToLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertNotNull(((ImageView) splash.findViewById(R.id.im_splash)).getDrawable());
		assertNotNull(((ImageView) splash.findViewById(R.id.im_splash2)).getDrawable());
		Intent next = waitForNextActivity(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void laterStartCountsDownAndGoesToLoginWhenNoRouterAnswers() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
				.putString("guide_activity", "false").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		shadowOf(Looper.getMainLooper()).idle();
		TextView countdown = (TextView) splash.findViewById(R.id.tv_guanggao_time);
		// the countdown runs on a timer of its own from 5 s down
		assertTrue(countdown.getText().toString().matches("[1-5]s"));
		Intent next = waitForNextActivity(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first_notlan", false));
	}
}
