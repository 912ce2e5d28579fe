/*
 * Tests the folder backup screen with a phone folder under Robolectric's external storage and a
 * share folder on the router stub's disk. The tests pick both folders through the screen's picker
 * list, run the backup, check the copied files, counts and opened SMB path, and check the refusals
 * when folders or a backup are missing. router resets the stub and the static last-backup folder,
 * clean removes both folders, and one test checks that leaving the screen stops its polling
 * thread.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 28: a phone folder is backed up into a folder of the router's share over SMB, and the backup opened. */
@RunWith(RobolectricTestRunner.class)
public class FolderCopyActivityTest {
	final File storage = Environment.getExternalStorageDirectory();
	final File phone = new File(storage, "l2-notes");
	final File share = new File(new File(Stubs.DISK, "sda1"), "l2-folder-backup");

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		// the app's process starts afresh: no folder backup made in it yet
		BeifenActivity.ki_folder = null;
	}

	@After
	public void clean() {
		BackupScreens.delete(phone);
		BackupScreens.delete(share);
	}

	/** The picker's row showing name. */
	static View row(final FolderCopyActivity screen, final String name) throws Exception {
		// Rows appear once the picker loads, so the list is polled; the last laid-out child whose
		// name matches is returned.
		final ListView list = (ListView) screen.findViewById(R.id.lv_folder_choose);
		final View[] row = new View[1];
		TestUtil.waitFor("the row " + name, 20, () -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_folder_choose)).getText().toString()))
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		return row[0];
	}

	@Test
	public void backsUpAPhoneFolderIntoAShareFolder() throws Exception {
		phone.mkdirs();
		share.mkdirs();
		Files.write(new File(phone, "a.txt").toPath(), "first note".getBytes("UTF-8"));
		Files.write(new File(phone, "b.txt").toPath(), "second note".getBytes("UTF-8"));
		final FolderCopyActivity_ screen = ToolsTab.open(FolderCopyActivity_.class, R.id.layout_yjbeifen, R.id.layout_file_beifen);
		// the phone's storage root, /storage on a phone, is this folder under Robolectric
		FolderCopyActivity.local_path = storage.getPath();

		screen.findViewById(R.id.ll_folder_src).performClick();
		// The row's radio button chooses a folder, while tapping a row itself, as with sda1, opens
		// it.
		row(screen, "l2-notes").findViewById(R.id.rd_folder_choose).performClick();
		TestUtil.waitFor("the phone folder chosen", 10, () -> ToolsTab.text(screen, R.id.tv_folder_src).equals(phone.getPath() + "/"));
		screen.findViewById(R.id.ll_folder_to).performClick();
		row(screen, "sda1").performClick();
		row(screen, "l2-folder-backup").findViewById(R.id.rd_folder_choose).performClick();
		// The share folder is shown relative to the share root, with a trailing slash.
		TestUtil.waitFor("the share folder chosen", 10, () -> ToolsTab.text(screen, R.id.tv_folder_to).equals("sda1/l2-folder-backup/"));

		screen.findViewById(R.id.bt_folder_backup).performClick();
		// Taken before the wait, so it can be checked closed once the backup ends.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestUtil.waitFor("the backup over", 60, () -> BackupScreens.toast(R.string.folder_backup_over));
		assertFalse("the progress dialog closes when the backup ends", progress.isShowing());
		// The backup makes a folder named after the phone folder inside the chosen share folder.
		File folder = new File(share, "l2-notes");
		assertEquals("first note", new String(Files.readAllBytes(new File(folder, "a.txt").toPath()), "UTF-8"));
		assertEquals("second note", new String(Files.readAllBytes(new File(folder, "b.txt").toPath()), "UTF-8"));
		// "2" on both sides for the two files copied, and a last-backup time once one exists.
		TestUtil.waitFor("the counts", 10, () -> ToolsTab.text(screen, R.id.tv_folder_phoneNum).equals("2")
				&& ToolsTab.text(screen, R.id.tv_folder_luyouNum).equals("2") && !ToolsTab.text(screen, R.id.tv_folder_lasttime).equals(""));

		screen.findViewById(R.id.sw_folder).performClick();
		assertTrue("the periodic folder backup is on", KIRouterService.isBackUpFolderSw());

		screen.findViewById(R.id.ll_folderPath).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity_.class.getName(), opened.getComponent().getClassName());
		// The SMB URL is the router's IP, the share folder's path and the phone folder's name.
		assertEquals("smb://" + Stubs.ROUTER_IP + "/sda1/l2-folder-backup/l2-notes/", opened.getStringExtra("folderPath"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backKeysLeaveThePickerEmptyAndEndThePolling() throws Exception {
		phone.mkdirs();
		BackupScreens.main();
		// Built directly so the controller can take the screen through pause, stop and destroy
		// below.
		ActivityController<FolderCopyActivity_> controller = Robolectric.buildActivity(FolderCopyActivity_.class).setup();
		final FolderCopyActivity_ screen = controller.get();
		FolderCopyActivity.local_path = storage.getPath();

		screen.findViewById(R.id.ll_folder_src).performClick();
		row(screen, "l2-notes");
		screen.findViewById(R.id.layout_folder_chooseback).performClick();
		TestUtil.waitFor("the picker closed", 10, () -> screen.findViewById(R.id.ll_folder_choose).getVisibility() == View.GONE);
		assertEquals("nothing chosen", "", ToolsTab.text(screen, R.id.tv_folder_src));

		// Read by reflection before leaving, so the wait below proves that leaving ends this same
		// thread.
		Thread polling = ReflectionHelpers.getStaticField(FolderCopyActivity.class, "backupFolderThread");
		screen.onBackPressed();
		controller.pause().stop().destroy();
		TestUtil.waitFor("the polling ended", 5, () -> !polling.isAlive());
	}

	@Test
	public void backupNeedsBothFoldersAndOpeningNeedsABackup() throws Exception {
		FolderCopyActivity_ screen = ToolsTab.open(FolderCopyActivity_.class, R.id.layout_yjbeifen, R.id.layout_file_beifen);
		int toasts = ShadowToast.shownToastCount();

		screen.findViewById(R.id.bt_folder_backup).performClick();
		assertEquals(screen.getString(R.string.folder_choose_error), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.ll_folderPath).performClick();
		assertEquals(screen.getString(R.string.nothavepath), ShadowToast.getTextOfLatestToast());
		// Exactly two toasts: each refusal showed one and nothing else was shown.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.layout_folder_back).performClick();
	}
}
