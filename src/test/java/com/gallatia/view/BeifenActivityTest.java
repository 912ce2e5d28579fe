/*
 * Tests the camera-folder backup to the router's SMB disk. The @Before method clears the screen's
 * static backup state, and @After removes the camera and backup folders from the shared disks.
 * photo writes distinct JPEGs, and backedUp waits until no thread runs KIBackup code and the phone
 * and router counts both show n. The tests cover two runs that copy only new photos, a missing
 * camera folder, a backup built but not yet run, a disk that appears after the switch, the update
 * thread ending, and the photo-path row before any backup.
 */
package com.gallatia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.os.Build;

import com.gallatia.TestUtil;
import com.gallatia.sdk.KIBackup;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import jcifs.smb.SmbFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 26: the switch backs the camera folder up to the router's disk over SMB, each time only what is new. */
@RunWith(RobolectricTestRunner.class)
public class BeifenActivityTest {
	/** The camera folder, where the screen looks for it. */
	final File camera = new File(BeifenActivity.memFilePathRoot + "/DCIM/Camera");
	/** Where the backups go: KI_Bakup on the disk with the most room, in a folder of the phone's maker and model. */
	final File backup = new File(new File(Stubs.DISK, "sda1"), "KI_Bakup");

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		// the app's process starts afresh: no camera backup made in it yet
		BeifenActivity.kiBeifen = null;
		BeifenActivity.beifenClickPath = null;
	}

	@After
	public void clean() {
		// Stubs.DISK is shared by every test, so both folders are removed even when a test fails.
		BackupScreens.delete(backup);
		BackupScreens.delete(camera);
	}

	void photo(String name, int rgb) throws Exception {
		// Each pixel is rgb + x*y (at x=63, y=47 that adds 2961), so photos with different base
		// colours give different files. ImageIO.write returns false when no JPEG writer exists,
		// which the assert catches.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, rgb + x * y);
		assertTrue(ImageIO.write(image, "jpg", new File(camera, name)));
	}

	/** Waits until the screen shows n photos on the phone and n on the router, and the backup has ended. */
	static void backedUp(final BeifenActivity screen, final int n) throws Exception {
		// Polls for up to 60 seconds. The KIBackup check comes first, so the counts are read only
		// after the copy threads are done, and an empty tv_beifen_ing means no backup is shown
		// running.
		TestUtil.waitFor(n + " photos backed up", 60, () -> !BackupScreens.busy(KIBackup.class)
				&& ToolsTab.text(screen, R.id.tv_beifen_phoneNum).equals(n + "")
				&& ToolsTab.text(screen, R.id.tv_beifen_luyouNum).equals(n + "") && ToolsTab.text(screen, R.id.tv_beifen_ing).equals(""));
	}

	@Test
	public void switchBacksUpNewPhotosOnlyAndOpensTheBackupFolder() throws Exception {
		assertFalse("no backup on the disk before", backup.exists());
		camera.mkdirs();
		photo("IMG_0001.jpg", 0x336699);
		photo("IMG_0002.jpg", 0x993366);
		// Truncated to whole seconds because tv_beifen_lastTime shows seconds only. For example,
		// 1700000000789 becomes 1700000000000.
		long start = System.currentTimeMillis() / 1000 * 1000;
		// The screen is reached by tapping layout_yjbeifen and then layout_tool_beifen.
		BeifenActivity screen = ToolsTab.open(BeifenActivity.class, R.id.layout_yjbeifen, R.id.layout_tool_beifen);

		screen.findViewById(R.id.sw_beifen).performClick();
		backedUp(screen, 2);
		// The maker and model are joined with no separator, and Camera is below them.
		File folder = new File(backup, Build.MANUFACTURER + Build.MODEL + "/Camera");
		assertEquals(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg"), sorted(folder.list()));
		for (String name : folder.list())
			assertArrayEquals(Files.readAllBytes(new File(camera, name).toPath()), Files.readAllBytes(new File(folder, name).toPath()));
		// Kept to show later that the second run does not rewrite these files.
		long[] copiedAt = { new File(folder, "IMG_0001.jpg").lastModified(), new File(folder, "IMG_0002.jpg").lastModified() };

		// Waiting over a second means a rewrite would get a later modification time even with
		// one-second timestamps, and the second run's shown time is at least start + 1000.
		Thread.sleep(1100);
		photo("IMG_0003.jpg", 0x669933);
		// the app started again: the backup goes on in the same folder
		BeifenActivity.kiBeifen = null;
		// Two taps switch the backup off and on again, so it starts once more with the new photo
		// present.
		screen.findViewById(R.id.sw_beifen).performClick();
		screen.findViewById(R.id.sw_beifen).performClick();
		backedUp(screen, 3);
		assertEquals(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg"), sorted(folder.list()));
		assertArrayEquals(Files.readAllBytes(new File(camera, "IMG_0003.jpg").toPath()),
				Files.readAllBytes(new File(folder, "IMG_0003.jpg").toPath()));
		assertEquals("the photos backed up before are not copied again", copiedAt[0], new File(folder, "IMG_0001.jpg").lastModified());
		assertEquals(copiedAt[1], new File(folder, "IMG_0002.jpg").lastModified());
		// Once the backup is done, none of the phone's photos is left to add.
		assertEquals("0", ToolsTab.text(screen, R.id.tv_beifen_addNum));
		long last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ToolsTab.text(screen, R.id.tv_beifen_lastTime)).getTime();
		// The shown time must come from the second run, which is after the sleep, and must not be
		// later than now.
		assertTrue(last >= start + 1000 && last <= System.currentTimeMillis());

		screen.findViewById(R.id.ll_photoPath).performClick();
		// Tapping ll_photoPath starts MainActivity_ with the backup folder's SMB URL in the extra
		// beifenClickPath, and the test lists that folder through jcifs.
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		SmbFile opened = new SmbFile(main.getStringExtra("beifenClickPath"));
		assertEquals(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg"), sorted(opened.list()));
		assertTrue(screen.isFinishing());
	}

	/** With no camera folder the backup fails: the screen shows none running. */
	@Test
	public void backupWithoutACameraFolderFails() throws Exception {
		BeifenActivity screen = ToolsTab.open(BeifenActivity.class, R.id.layout_yjbeifen, R.id.layout_tool_beifen);
		screen.findViewById(R.id.sw_beifen).performClick();
		// Waits for either end state, so a Finished status fails the next assert at once instead
		// of timing out.
		TestUtil.waitFor("the backup's end", 30, () -> BeifenActivity.kiBeifen != null
				&& Arrays.asList(KIBackup.BackUpStatus.Finished, KIBackup.BackUpStatus.Error).contains(BeifenActivity.kiBeifen.backUpStatus()));
		assertEquals(KIBackup.BackUpStatus.Error, BeifenActivity.kiBeifen.backUpStatus());
		TestUtil.waitFor("the running row hidden", 10, () -> screen.findViewById(R.id.ll_beifen_ing).getVisibility() == View.GONE);
	}

	/** A camera backup the backup thread has made but not run yet: the screen counts the photos all the same. */
	@Test
	public void aBackupNotRunYetShowsThePhotoCounts() throws Exception {
		camera.mkdirs();
		photo("IMG_0001.jpg", 0x336699);
		photo("IMG_0002.jpg", 0x993366);
		// Built directly from the camera path and the router's SMB URL but never started. The
		// screen still has to count the photos from it.
		BeifenActivity.kiBeifen = new KIBackup(camera.getPath(), "smb://" + Stubs.ROUTER_IP + "/sda1/KI_Bakup/Camera/", null);
		BeifenActivity screen = ToolsTab.open(BeifenActivity.class, R.id.layout_yjbeifen, R.id.layout_tool_beifen);
		// Nothing is on the router yet, so both photos count as to be added.
		TestUtil.waitFor("the counts", 30, () -> ToolsTab.text(screen, R.id.tv_beifen_phoneNum).equals("2")
				&& ToolsTab.text(screen, R.id.tv_beifen_addNum).equals("2"));
	}

	@Test
	public void switchedOnWithNoDiskBacksUpOnceTheDiskIsThere() throws Exception {
		camera.mkdirs();
		photo("IMG_0001.jpg", 0x336699);
		File sda1 = new File(Stubs.DISK, "sda1");
		// With sda1 gone the router has no disk to back up to. The finally block recreates it so
		// the later tests have their disk.
		BackupScreens.delete(sda1);
		try {
			BeifenActivity screen = ToolsTab.open(BeifenActivity.class, R.id.layout_yjbeifen, R.id.layout_tool_beifen);
			// the pool's endless periodic backups aside, the look for a backup disk is over
			ThreadPoolExecutor pool = (ThreadPoolExecutor) BeifenActivity.executorService;
			long done = pool.getCompletedTaskCount();
			int periodic = pool.getActiveCount();
			screen.findViewById(R.id.sw_beifen).performClick();
			// The disk search is over when a task has completed since the tap, the queue is empty,
			// and only the periodic tasks are still running.
			TestUtil.waitFor("the look for a backup disk", 20, () -> pool.getCompletedTaskCount() > done
					&& pool.getQueue().isEmpty() && pool.getActiveCount() == periodic);

			sda1.mkdirs();
			// The disk now exists, so a later periodic run copies the one photo.
			backedUp(screen, 1);
			assertTrue(new File(backup, Build.MANUFACTURER + Build.MODEL + "/Camera/IMG_0001.jpg").isFile());
		} finally {
			sda1.mkdirs();
		}
	}

	@Test
	public void systemBackEndsTheUpdateLoop() throws Exception {
		// MainActivity_ is set up as a LAN login leaves it, before BeifenActivity is built without
		// an intent.
		BackupScreens.main();
		ActivityController<BeifenActivity> controller = Robolectric.buildActivity(BeifenActivity.class).setup();
		// The static backUpDateThread is read by reflection and must be running while the screen
		// is open.
		Thread loop = ReflectionHelpers.getStaticField(BeifenActivity.class, "backUpDateThread");
		assertTrue(loop.isAlive());

		// A system back press followed by the rest of the lifecycle must end the thread within 5
		// seconds.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		TestUtil.waitFor("the update loop ended", 5, () -> !loop.isAlive());
	}

	@Test
	public void backupFolderBeforeAnyBackupIsRefused() throws Exception {
		BeifenActivity screen = ToolsTab.open(BeifenActivity.class, R.id.layout_yjbeifen, R.id.layout_tool_beifen);
		// The count taken before the tap proves that the tap shows exactly one toast.
		int toasts = ShadowToast.shownToastCount();

		screen.findViewById(R.id.ll_photoPath).performClick();
		// Compared with this literal text, not with a string resource.
		assertEquals("无法获取到备份路径", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.layout_beifen_back).performClick();
	}

	static List<String> sorted(String[] names) {
		// Sorts the given array in place, because File.list gives no fixed order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
