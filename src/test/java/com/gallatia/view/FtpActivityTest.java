package com.gallatia.view;

import static com.gallatia.view.ToolsTab.text;
import static com.gallatia.view.ToolsTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 23: the FTP settings (advanced tools) show and save the port, on/off, anonymous and write. */
@RunWith(RobolectricTestRunner.class)
public class FtpActivityTest {
	FtpActivity_ ftp;

	@Before
	public void openFtp() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		RouterStub.state().ftpSw = 1;
		ftp = ToolsTab.open(FtpActivity_.class, R.id.layout_tool_gaoji, R.id.layout_ftp);
		TestUtil.waitFor("the FTP settings", 15, new TestUtil.Condition() {
			public boolean holds() {
				return text(ftp, R.id.et_port).equals(String.valueOf(RouterStub.state().ftpPort));
			}
		});
	}

	@Test
	public void showsAndSavesTheFtp() throws Exception {
		// on is shown on, anonymous and write off: a tap flips each
		ftp.findViewById(R.id.sw_ftp).performClick();
		ftp.findViewById(R.id.sw_niming).performClick();
		ftp.findViewById(R.id.sw_xieru).performClick();
		type(ftp, R.id.et_port, "2121");
		ftp.findViewById(R.id.bt_ftp).performClick();
		TestUtil.waitFor("the saved message", 15, new TestUtil.Condition() {
			public boolean holds() {
				return ftp.getString(R.string.keep_over).equals(ShadowToast.getTextOfLatestToast());
			}
		});

		RouterStub.State router = RouterStub.state();
		assertEquals(2121, router.ftpPort);
		assertEquals(0, router.ftpSw);
		assertEquals(1, router.ftpAnonymous);
		assertEquals(1, router.ftpWrite);
		assertTrue(ftp.isFinishing());
	}

	/** An empty port, and one with too many digits for a number, are told, and nothing is sent. */
	@Test
	public void emptyAndTooLongPortsAreRefused() throws Exception {
		type(ftp, R.id.et_port, "");
		ftp.findViewById(R.id.bt_ftp).performClick();

		assertEquals(ftp.getString(R.string.toast_gaoji_notnull), ShadowToast.getTextOfLatestToast());
		assertEquals(21, RouterStub.state().ftpPort);

		type(ftp, R.id.et_port, "99999999999");
		ftp.findViewById(R.id.bt_ftp).performClick();
		assertEquals(ftp.getString(R.string.keep_error), ShadowToast.getTextOfLatestToast());
		assertEquals(21, RouterStub.state().ftpPort);
	}

	/** Without an answer from the router, the save's waiting dialog closes. */
	@Test
	public void withoutTheRouterTheWaitingDialogCloses() throws Exception {
		ToolsTab.routerDown();
		ftp.findViewById(R.id.bt_ftp).performClick();
		ToolsTab.progressCloses(ftp);
	}
}
