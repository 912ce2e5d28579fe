/*
 * Tests the DMZ screen against the router stub. open waits until the host field shows the expected
 * host, or, when none is expected, the no-DMZ hint; save clicks save and waits for a new keep_over
 * toast. Saving finishes the screen, so a test reopens it to see the stored host read back.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the DMZ screen (advanced tools) shows the router's DMZ host, sets another and clears it. */
@RunWith(RobolectricTestRunner.class)
public class DmzActivityTest {

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
	}

	/**
	 * An empty shown means no host: the field's text would be empty both before and after loading,
	 * so the hint dmz_info_null is what is waited for.
	 */
	DmzActivity_ open(final String shown) throws Exception {
		final DmzActivity_ dmz = ToolsTab.open(DmzActivity_.class, R.id.layout_tool_gaoji, R.id.layout_dmz);
		TestUtil.waitFor("the DMZ host", 15, new TestUtil.Condition() {
			public boolean holds() {
				TextView host = (TextView) dmz.findViewById(R.id.tv_dmz_ip);
				return shown.equals("") ? dmz.getString(R.string.dmz_info_null).equals(String.valueOf(host.getHint()))
						: text(dmz, R.id.tv_dmz_ip).equals(shown);
			}
		});
		return dmz;
	}

	void save(final DmzActivity_ dmz) throws Exception {
		// Counting first means a keep_over toast left by an earlier save does not end the wait.
		final int shown = ShadowToast.shownToastCount();
		dmz.findViewById(R.id.tv_dmz_keep).performClick();
		TestUtil.waitFor("the DMZ answer", 15, new TestUtil.Condition() {
			public boolean holds() {
				return ShadowToast.shownToastCount() > shown && dmz.getString(R.string.keep_over).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void showsSetsAndClearsTheDmzHost() throws Exception {
		RouterStub.state().dmz = "127.0.7.20";
		DmzActivity_ dmz = open("127.0.7.20");
		type(dmz, R.id.tv_dmz_ip, "127.0.7.21");
		save(dmz);
		assertEquals("127.0.7.21", RouterStub.state().dmz);
		assertTrue(dmz.isFinishing());

		// The reopened screen must read the new host back from the stub.
		dmz = open("127.0.7.21");
		// shown on: a tap turns it off
		dmz.findViewById(R.id.sw_dmz).performClick();
		save(dmz);
		// Turning the DMZ off stores an empty host in the stub.
		assertEquals("", RouterStub.state().dmz);
	}

	/** Turning the DMZ on needs a host; an empty one is refused and nothing is sent. */
	@Test
	public void onWithoutAHostIsRefused() throws Exception {
		DmzActivity_ dmz = open("");
		dmz.findViewById(R.id.sw_dmz).performClick();
		// No wait: the refusal is shown at once and no request reaches the stub.
		dmz.findViewById(R.id.tv_dmz_keep).performClick();

		assertEquals(dmz.getString(R.string.dmz_ip_notnull), ShadowToast.getTextOfLatestToast());
		assertEquals("", RouterStub.state().dmz);
	}
}
