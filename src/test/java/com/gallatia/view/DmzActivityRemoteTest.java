/*
 * Logs in remotely, sets the stub router's DMZ host, opens the DMZ screen and checks that its read
 * and its save each reached the cloud stub as one request, router_dmz_info and router_dmz_enable,
 * and that the save changed the router stub's state.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;

import com.gallatia.RemoteMode;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 33: logged in through the cloud, a settings screen's calls go through the relay to the router. */
@RunWith(RobolectricTestRunner.class)
public class DmzActivityRemoteTest {

	@Test
	public void theDmzScreenReadsAndSavesThroughTheRelay() throws Exception {
		MainActivity_ main = RemoteMode.login("13800000033");
		// Set after login and before the screen opens, so the screen's first read returns it.
		RouterStub.state().dmz = "127.0.7.30";
		DmzActivity_ dmz = ToolsTab.open(main, DmzActivity_.class, R.id.layout_tool_gaoji, R.id.layout_dmz);
		TestUtil.waitFor("the DMZ host", 30, () -> text(dmz, R.id.tv_dmz_ip).equals("127.0.7.30"));
		// Exactly one info request: the screen's read went through the relay once.
		assertEquals(1, CloudStub.requests("router_dmz_info").size());

		type(dmz, R.id.tv_dmz_ip, "127.0.7.31");
		dmz.findViewById(R.id.tv_dmz_keep).performClick();
		TestUtil.waitFor("the save", 30, () -> dmz.getString(R.string.keep_over).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("127.0.7.31", RouterStub.state().dmz);
		assertEquals(1, CloudStub.requests("router_dmz_enable").size());
	}
}
