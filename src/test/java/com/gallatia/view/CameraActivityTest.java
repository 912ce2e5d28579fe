/*
 * Tests the disk-to-disk copy run by the router. open waits until the status tab lists the
 * expected number of disks and then opens the screen from that main screen. It also waits until
 * the screen's first status poll is done. choose opens a field's disk list and ticks the disk with
 * the given device name. The tests cover a copy followed while it runs, the free-space column and
 * a start with only one choice, a copy the router refuses, and a disk copied onto itself. @After
 * deletes sdb1 and its copy on sda1.
 */
package com.gallatia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 27: the router copies one of its disks into another, and the screen follows the copy until it is done. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	/** A second disk of the router, for this test only. */
	final File sdb1 = new File(Stubs.DISK, "sdb1");
	/** Where the router copies sdb1 on sda1. */
	final File copied = new File(new File(Stubs.DISK, "sda1"), "sdb1");

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		// The stub starts with copyStatus 0, which the tests read as no copy asked of the router.
		RouterStub.reset();
	}

	@After
	public void clean() throws Exception {
		BackupScreens.delete(sdb1);
		// sda1 itself is left in place because other tests need it.
		BackupScreens.delete(copied);
	}

	/**
	 * The screen, opened once the status tab shows the router's disks (it keeps them for this screen),
	 * and once its own first look at the router's copy status is done.
	 */
	static CameraActivity_ open(final int disks) throws Exception {
		final MainActivity_ main = BackupScreens.main().get();
		// The count is 1 with only sda1 and 2 when the test has made sdb1.
		TestUtil.waitFor(disks + " disks on the status tab", 20, () -> {
			ListView list = (ListView) main.findViewById(R.id.lv_zhuangtai);
			return list.getAdapter() != null && list.getAdapter().getCount() == disks;
		});
		CameraActivity_ screen = ToolsTab.open(main, CameraActivity_.class, R.id.layout_yjbeifen, R.id.layout_xjbeifen);
		// Once no other thread runs CameraActivity code, the first poll is over and later states
		// come from the test's own taps.
		TestUtil.waitFor("the first status poll", 10, () -> !BackupScreens.busy(CameraActivity.class));
		return screen;
	}

	/** Opens the disk list from the field and ticks the disk dev. */
	static void choose(final CameraActivity screen, int field, final String dev) throws Exception {
		screen.findViewById(field).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.lv_camera_choose);
		final View[] row = new View[1];
		// The rows may be filled after the click, so this polls. If several rows match, the last
		// one wins.
		TestUtil.waitFor("the disk " + dev, 10, () -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (dev.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_dev_choose)).getText().toString()))
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		row[0].findViewById(R.id.cb_choose_camera).performClick();
	}

	@Test
	public void copiesOneDiskIntoAnotherFollowingItsProgress() throws Exception {
		new File(sdb1, "photos").mkdirs();
		// 300000 zero bytes in a subfolder, to check that nested files are copied as they are.
		Files.write(new File(sdb1, "photos/beach.jpg").toPath(), new byte[300000]);
		Files.write(new File(sdb1, "list.txt").toPath(), "sdb1 list".getBytes("UTF-8"));
		// a file the disk gives only when the test writes into it (a pipe), so the copy is seen running
		File slow = new File(sdb1, "slow.bin");
		// A FIFO blocks readers until the test writes into it and closes it, so the copy stays
		// running. This needs mkfifo on the PATH, and a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		final CameraActivity_ screen = open(2);

		// sdb1 is chosen through rl_choosewhere and sda1 through rl_choosewhat. The copied field
		// places the result in sda1/sdb1.
		choose(screen, R.id.rl_choosewhere, "/dev/sdb1");
		choose(screen, R.id.rl_choosewhat, "/dev/sda1");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bt_camera_start).getVisibility());
		screen.findViewById(R.id.bt_camera_start).performClick();
		// clockRunning moves the main looper's clock on by 100 ms per check, so the screen's
		// delayed polls run while the test waits.
		TestUtil.waitFor("the copy shown running", 20, BackupScreens.clockRunning(() ->
				screen.findViewById(R.id.rl_progress).getVisibility() == View.VISIBLE
						&& ToolsTab.text(screen, R.id.tv_camera_what).equals(screen.getString(R.string.camera_bfing))));
		// While the copy runs the stub holds copyStatus 1, against 0 when no copy was asked.
		assertEquals(1, RouterStub.state().copyStatus);
		// Closing the writer gives the copy's reader end-of-file, which lets the copy finish.
		try (OutputStream out = new FileOutputStream(slow)) {
			out.write("the rest".getBytes("UTF-8"));
		}
		TestUtil.waitFor("the copy over", 20, BackupScreens.clockRunning(() -> BackupScreens.toast(R.string.toast_copy_over)));

		assertEquals(View.GONE, screen.findViewById(R.id.rl_progress).getVisibility());
		// After the copy, both fields are back to the prompt text camera_choose_dianji.
		assertEquals(screen.getString(R.string.camera_choose_dianji), ToolsTab.text(screen, R.id.tv_camera_where));
		assertEquals(screen.getString(R.string.camera_choose_dianji), ToolsTab.text(screen, R.id.tv_camera_what));
		assertArrayEquals(new byte[300000], Files.readAllBytes(new File(copied, "photos/beach.jpg").toPath()));
		assertEquals("sdb1 list", new String(Files.readAllBytes(new File(copied, "list.txt").toPath()), "UTF-8"));
		// The content written into the FIFO ends up in a regular file on the target disk.
		assertEquals("the rest", new String(Files.readAllBytes(new File(copied, "slow.bin").toPath()), "UTF-8"));
		screen.findViewById(R.id.layout_camera_back).performClick();
	}

	@Test
	public void diskListShowsFreeSpaceAndStartWantsASource() throws Exception {
		CameraActivity_ screen = open(1);
		choose(screen, R.id.rl_choosewhat, "/dev/sda1");
		ListView list = (ListView) screen.findViewById(R.id.lv_camera_choose);
		// The expected text is computed from sda1's usable space at the time of the assert, so the
		// disk must not change between listing and check.
		assertEquals(NetworkUtils.getHuamSize(new File(Stubs.DISK, "sda1").getUsableSpace()),
				((TextView) list.getChildAt(0).findViewById(R.id.tv_free_choose)).getText().toString());

		// Only rl_choosewhat has a disk, so the tap is refused with toast_cipan_nochoose.
		screen.findViewById(R.id.bt_camera_start).performClick();
		assertEquals(screen.getString(R.string.toast_cipan_nochoose), ShadowToast.getTextOfLatestToast());
		assertEquals("no copy asked of the router", 0, RouterStub.state().copyStatus);
		screen.findViewById(R.id.layout_camera_back).performClick();
	}

	@Test
	public void copyTheRouterRefusesIsToldAndTheChoicesComeBack() throws Exception {
		sdb1.mkdirs();
		final CameraActivity_ screen = open(2);
		choose(screen, R.id.rl_choosewhere, "/dev/sdb1");
		choose(screen, R.id.rl_choosewhat, "/dev/sda1");
		// the source disk is taken out before the copy starts
		BackupScreens.delete(sdb1);

		screen.findViewById(R.id.bt_camera_start).performClick();
		// The refusal is known once both choice rows are enabled again. The error toast is checked
		// after that.
		TestUtil.waitFor("the choices unlocked", 20, BackupScreens.clockRunning(() ->
				screen.findViewById(R.id.rl_choosewhere).isEnabled() && screen.findViewById(R.id.rl_choosewhat).isEnabled()));
		assertEquals(screen.getString(R.string.toast_copy_error), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.layout_camera_back).performClick();
	}

	@Test
	public void copyOfADiskOntoItselfIsRefused() throws Exception {
		CameraActivity_ screen = open(1);
		choose(screen, R.id.rl_choosewhere, "/dev/sda1");
		choose(screen, R.id.rl_choosewhat, "/dev/sda1");
		int toasts = ShadowToast.shownToastCount();

		// The same disk on both sides is refused at once: exactly one toast and no request to the
		// router.
		screen.findViewById(R.id.bt_camera_start).performClick();
		assertEquals(screen.getString(R.string.toast_cipanname_not), ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("no copy asked of the router", 0, RouterStub.state().copyStatus);
		screen.findViewById(R.id.layout_camera_back).performClick();
	}
}
