/*
 * Tests the port forwarding screen against the router stub. openDkys seeds one rule, "web", into
 * the stub's state, opens the screen and waits for its single row; each test then drives the add
 * form, the protocol picker, the details panel and delete, checking both the list and the stub's
 * rules. waitForRows counts toasts from the count taken when the screen opened, so its newToasts
 * argument is cumulative across calls in a test.
 */
package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 24: port forwarding (advanced tools) lists the router's rules, adds one, shows its details and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class DkysActivityTest {
	DkysActivity_ dkys;
	ListView rules;
	/**
	 * Toast count right after the screen opens; waitForRows measures new toasts against it.
	 */
	int toasts;

	@Before
	public void openDkys() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		RouterStub.Rule web = new RouterStub.Rule();
		// The seeded rule takes the stub's next id and advances the counter, so a rule the screen
		// adds gets a different id.
		web.id = RouterStub.state().nextRuleId++;
		web.name = "web";
		web.proto = "tcp";
		web.srcPort = 8080;
		web.destIp = "127.0.6.10";
		web.destPort = 80;
		RouterStub.state().rules.add(web);
		dkys = ToolsTab.open(DkysActivity_.class, R.id.layout_tool_gaoji, R.id.layout_dkys);
		rules = (ListView) dkys.findViewById(R.id.lv_dkys);
		toasts = ShadowToast.shownToastCount();
		waitForRows(1, 0);
	}

	/** Waits for the list to show rows, after the screen's answers made newToasts toasts. */
	void waitForRows(final int rows, final int newToasts) throws Exception {
		// Both must hold: after an add, waitForRows(2, 1) waits for the add's toast as well as the
		// second row.
		TestUtil.waitFor(rows + " rules listed", 15, new TestUtil.Condition() {
			public boolean holds() {
				return ShadowToast.shownToastCount() >= toasts + newToasts && rules.getAdapter() != null
						&& rules.getAdapter().getCount() == rows;
			}
		});
		// populateItems lays out the rows, so getChildAt and performItemClick have row views to
		// work on.
		shadowOf(rules).populateItems();
	}

	@Test
	public void listsAddsShowsAndDeletesRules() throws Exception {
		assertEquals("web", text(rules.getChildAt(0), R.id.tv_lv_ssidname));

		dkys.findViewById(R.id.bt_dkys).performClick();
		type(dkys, R.id.et_dkys_name, "game");
		dkys.findViewById(R.id.ll_dkys_xieyi).performClick();
		// Item 2 of the protocol dialog is the one stored as "udp", as the assertions below check.
		ToolsTab.pick(2);
		type(dkys, R.id.et_src_port, "27015");
		type(dkys, R.id.et_dest_ip, "127.0.6.11");
		type(dkys, R.id.et_dest_port, "27016");
		dkys.findViewById(R.id.tv_dkys_add).performClick();
		waitForRows(2, 1);
		assertEquals(dkys.getString(R.string.dkys_add_ok), ShadowToast.getTextOfLatestToast());
		// Index 1: the added rule follows the seeded "web".
		RouterStub.Rule game = RouterStub.state().rules.get(1);
		assertEquals("game", game.name);
		assertEquals("udp", game.proto);
		assertEquals(27015, game.srcPort);
		assertEquals("127.0.6.11", game.destIp);
		assertEquals(27016, game.destPort);

		shadowOf(rules).performItemClick(1);
		assertEquals(View.VISIBLE, dkys.findViewById(R.id.ll_dkys_xiangqing).getVisibility());
		assertEquals("game", text(dkys, R.id.tv_dkys_name));
		assertEquals("udp", text(dkys, R.id.tv_dkys_xieyi));
		assertEquals("27015", text(dkys, R.id.tv_src_port));
		assertEquals("127.0.6.11", text(dkys, R.id.tv_dest_ip));
		assertEquals("27016", text(dkys, R.id.tv_dest_port));

		dkys.findViewById(R.id.tv_dkys_delete).performClick();
		// Two toasts since opening: the add's and the delete's.
		waitForRows(1, 2);
		assertEquals(dkys.getString(R.string.dkys_delete_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(1, RouterStub.state().rules.size());
		assertEquals("web", RouterStub.state().rules.get(0).name);
	}

	/** An empty port is told and nothing is sent; a protocol dialog reopened and cancelled keeps the protocol shown. */
	@Test
	public void anEmptyPortIsToldAndACancelledPickKeepsTheProtocol() throws Exception {
		dkys.findViewById(R.id.bt_dkys).performClick();
		type(dkys, R.id.et_dkys_name, "game");
		dkys.findViewById(R.id.ll_dkys_xieyi).performClick();
		ToolsTab.pick(2);
		dkys.findViewById(R.id.ll_dkys_xieyi).performClick();
		ToolsTab.cancel(1);
		// The picker shows the protocol in upper case, while the stub stores it in lower case.
		assertEquals("UDP", text(dkys, R.id.tv_xychoose));
		type(dkys, R.id.et_dest_ip, "127.0.6.11");
		type(dkys, R.id.et_dest_port, "27016");
		dkys.findViewById(R.id.tv_dkys_add).performClick();
		assertEquals(dkys.getString(R.string.dkys_add_error), ShadowToast.getTextOfLatestToast());
		// The refused add sent nothing: the stub still holds just "web".
		assertEquals(1, RouterStub.state().rules.size());

		type(dkys, R.id.et_src_port, "27015");
		dkys.findViewById(R.id.tv_dkys_add).performClick();
		// Two toasts since opening: the refusal's and the add's.
		waitForRows(2, 2);
		assertEquals("udp", RouterStub.state().rules.get(1).proto);
	}
}
