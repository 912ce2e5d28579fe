/*
 * Checks the splash ad from its fetch to its display. A returning cloud user on mobile data starts
 * the app, the splash goes to MainActivity_, and building that screen fetches the ad that
 * CloudStub serves under id 8. The test waits for adId 8 in the preferences and for ad.jpg in the
 * cache. A second splash then shows both cached images, and tapping the ad opens GuangGaoActivity_
 * with the ad's link.
 */
package com.gallatia.view;

import static com.gallatia.CloudTestUtil.png;
import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;

import com.gallatia.CloudTestUtil;
import com.gallatia.stubs.CloudStub;
import com.gallatia.TestUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the main screen fetches the splash ad; the next start shows it and opens its link. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

	@Test
	public void mainScreenFetchesTheAdAndTheNextStartShowsIt() throws Exception {
		CloudTestUtil.returningUser();
		CloudTestUtil.cloudAccount("13800000008");
		// away from home: the cloud login runs on mobile data too
		TestUtil.network(ConnectivityManager.TYPE_MOBILE);
		// The two images have distinct sizes (40x20 for the ad, 30x60 for the background), so the
		// checks below can tell them apart.
		byte[] image = png(40, 20);
		CloudStub.setAd(8, image, "http://forum.example/ad", "Ad", png(30, 60), "http://forum.example/bg", "Bg");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = started(splash, 20);
		// MainActivity_ is reached here because the cloud login succeeded on mobile data.
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		// The main screen is built with the intent the splash started, and building it starts the
		// ad fetch.
		Robolectric.buildActivity(MainActivity_.class, main).setup();
		// adId moves from the default 0 to 8 once the main screen has stored the ad.
		TestUtil.waitFor("the ad images", 20, () -> SplashActivity.SharePreGetInt("adId", 0) == 8);
		// A single wellcomeImg request shows that the ad was fetched once.
		assertEquals(1, CloudStub.requests("wellcomeImg").size());
		// The cached file has the length of the served bytes, so the image was saved as received.
		assertEquals(image.length, new File(TestUtil.app().getExternalCacheDir(), "ad.jpg").length());

		// This second start finds the cached ad and uses it in place of the built-in images.
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Bitmap ad = ((BitmapDrawable) splash.im_splash.getDrawable()).getBitmap();
		Bitmap bg = ((BitmapDrawable) splash.im_splash2.getDrawable()).getBitmap();
		// Width 40 belongs only to the ad and height 60 only to the background, so swapped images
		// would fail these checks.
		assertEquals(40, ad.getWidth());
		assertEquals(60, bg.getHeight());
		splash.im_splash.performClick();
		// The click starts the activity directly, so no waiting is needed here.
		Intent link = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuangGaoActivity_.class.getName(), link.getComponent().getClassName());
		assertEquals("http://forum.example/ad", link.getStringExtra("adLink"));
	}
}
