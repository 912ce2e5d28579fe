/*
 * Tests the opt-in usage log. The helper start writes the tiyan flag to lan_session, builds
 * MainActivity_ after a LAN login and waits until a new wellcomeImg request appears, which comes
 * after the start's log upload. One test taps two tabs, reads log.txt in the external cache, and
 * starts again to check that the log was uploaded and deleted. The other checks that nothing is
 * written without the opt-in.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 37: the usage log of a user who opted in, and its upload on the next start. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

	@Before
	public void setUp() throws Exception {
		CloudTestUtil.returningUser();
		// Deleting the file keeps a log left by an earlier test from counting here.
		log().delete();
	}

	static File log() {
		return new File(TestUtil.app().getExternalCacheDir(), "log.txt");
	}

	/**
	 * MainActivity_ after a LAN login by a user who opted in (the guide's tiyan) or not, once the
	 * log upload of its start is over (the ad request follows it).
	 */
	static MainActivity_ start(boolean optedIn) throws Exception {
		// The tiyan flag is the opt-in, and it must be written before the main screen reads it on
		// start.
		TestUtil.app().getSharedPreferences("lan_session", Context.MODE_PRIVATE).edit()
				.putBoolean("tiyan", optedIn).commit();
		Intent it = TestUtil.lanMain();
		// Taking the count before the build makes the wait below look for a request from this
		// start only.
		int ads = CloudStub.requests("wellcomeImg").size();
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, it).setup().get();
		// The ad request follows the log upload, so one more wellcomeImg request marks the upload
		// as over.
		TestUtil.waitFor("the start's log upload", 20, () -> CloudStub.requests("wellcomeImg").size() > ads);
		// Runs what the start posted to the main looper before the caller begins tapping.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void actionsAreLoggedAndTheNextStartUploadsAndDeletesTheLog() throws Exception {
		MainActivity_ main = start(true);
		// The start has just uploaded and deleted any log, so no file exists yet.
		assertFalse(log().exists());
		main.findViewById(R.id.gj_layout).performClick();
		main.findViewById(R.id.person_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String logged = new String(Files.readAllBytes(log().toPath()), "UTF-8");
		String[] lines = logged.split("\n");
		// Two taps give two lines, one for each setChioceItem call.
		assertEquals(2, lines.length);
		for (String line : lines)
			assertTrue(line, line.endsWith("\t0\tMainActivity_\tMainActivity.setChioceItem"));

		// The baseline count lets the check below find exactly the upload made by the next start.
		int uploads = CloudStub.uploadedLogs().size();
		start(true);
		assertEquals(uploads + 1, CloudStub.uploadedLogs().size());
		// startsWith allows the upload to carry lines logged after the two taps, such as those of
		// the second start itself.
		assertTrue(new String(CloudStub.uploadedLogs().get(uploads), "UTF-8").startsWith(logged));
		// The upload is followed by deleting the log.
		assertFalse(log().exists());
	}

	@Test
	public void nothingIsLoggedWithoutTheOptIn() throws Exception {
		MainActivity_ main = start(false);
		main.findViewById(R.id.gj_layout).performClick();
		main.findViewById(R.id.person_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(log().exists());
	}
}
