/*
 * Checks what happens when the app is opened with a shared-file link. link builds a VIEW intent
 * whose params query holds URL-encoded JSON with one share id. SplashActivity passes the link on
 * to the main screen, which shows an alert found through its message. Agreeing must send one
 * getShareFileInfo request carrying the share id and the session. The second test opens the link
 * on a running main screen and checks that the progress shown for an unknown share closes.
 */
package com.gallatia.view;

import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.gallatia.CloudTestUtil;
import com.gallatia.RemoteMode;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: a shared-file link opens the app, and the main screen asks whether to fetch it. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

	/** The shared-file link of shareId, as the app is opened with it. */
	static Intent link(String shareId) {
		// Uri.encode keeps the JSON's braces and quotes inside the single params value.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.share-host.example/share?params="
				+ Uri.encode("{\"shareIds\":[{\"shareId\":\"" + shareId + "\"}]}")));
	}

	@Test
	public void linkIsFetchedWhenTheUserAgrees() throws Exception {
		CloudTestUtil.returningUser();
		CloudTestUtil.cloudAccount("13800000009");
		// Only s9 is added, so s404 in the other test is unknown to the cloud stub.
		CloudStub.addShare("s9", new JSONObject().put("shareId", "s9").put("fileName", "a.txt"));
		Intent view = link("s9");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
		Intent main = started(splash, 20);
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity_.class, main).setup();
		// The alert is looked up by its message text; null means it was not shown.
		AlertDialog ask = CloudTestUtil.alert("是否下载分享的文件？");
		assertNotNull(ask);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		TestUtil.waitFor("getShareFileInfo", 10, () -> CloudStub.requests("getShareFileInfo").size() == 1);
		JSONObject asked = CloudStub.requests("getShareFileInfo").get(0);
		assertEquals("s9", asked.getJSONObject("params").getString("shareId"));
		// The request must carry the session id the splash handed to the main screen, and the
		// alert must be closed.
		assertEquals(main.getStringExtra("sessionid"), asked.getString("sessionId"));
		assertFalse(ask.isShowing());
		// asked once: the next start does not ask again
		Robolectric.buildActivity(MainActivity_.class, main).setup();
		assertNull(CloudTestUtil.alert("是否下载分享的文件？"));
	}

	@Test
	public void linkOpenedOnTheMainScreenEndsItsProgressWhenTheShareIsNotFound() throws Exception {
		// The main screen is already running here, so the link's intent reaches it through
		// onNewIntent instead of a new activity.
		MainActivity_ main = RemoteMode.login("13800000089");
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class, link("s404")).setup().get();
		main.onNewIntent(started(again, 20));
		AlertDialog ask = CloudTestUtil.alert("是否下载分享的文件？");
		// the status tab's poll closes a progress dialog too when its answer comes: the tap
		// follows one, so that the next is 10 s away
		int polls = CloudStub.requests("router_disk_detail").size();
		TestUtil.waitFor("a status poll", 30, () -> CloudStub.requests("router_disk_detail").size() > polls);
		// Idling the main looper before the tap runs whatever the poll's answer posted, so that
		// answer cannot be what closes the share's progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog must be a ProgressDialog that closes by itself, after exactly one
		// getShareFileInfo request.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		TestUtil.waitFor("the progress to end", 5, () -> !progress.isShowing());
		assertEquals(1, CloudStub.requests("getShareFileInfo").size());
	}
}
