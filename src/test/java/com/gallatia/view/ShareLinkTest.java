package com.gallatia.view;

import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a shared-file link opens the app, and the main screen asks whether to fetch it. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

	@Test
	public void linkIsFetchedWhenTheUserAgrees() throws Exception {
		CloudTestUtil.returningUser();
		CloudTestUtil.cloudAccount("13800000009");
		CloudStub.addShare("s9", new JSONObject().put("shareId", "s9").put("fileName", "a.txt"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.share-host.example/share?params="
				+ Uri.encode("{\"shareIds\":[{\"shareId\":\"s9\"}]}")));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
		Intent main = started(splash, 20);
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity_.class, main).setup();
		AlertDialog ask = CloudTestUtil.alert("是否下载分享的文件？");
		assertNotNull(ask);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		TestUtil.waitFor("getShareFileInfo", 10, () -> CloudStub.requests("getShareFileInfo").size() == 1);
		JSONObject asked = CloudStub.requests("getShareFileInfo").get(0);
		assertEquals("s9", asked.getJSONObject("params").getString("shareId"));
		assertEquals(main.getStringExtra("sessionid"), asked.getString("sessionId"));
		assertFalse(ask.isShowing());
	}
}
