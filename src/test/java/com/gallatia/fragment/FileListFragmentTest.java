/*
 * Robolectric tests that drive the Files tab of MainActivity_ against the router stub, with a
 * share folder and a phone folder on the local disk. They check browsing, pull-to-refresh, opening
 * files in a viewer, making and deleting folders, selection mode, and copying in both directions.
 * The @Before method makes both folders fresh for each test, and the @After method removes them
 * recursively. The static helpers (filesTab, shareFolder, row, open, select, viewed) are shared
 * with other test classes. Lookups poll with TestUtil.waitFor because rows appear only after the
 * tab loads a listing. The intent helpers drain the started-activity queue past starts that other
 * parts of the main screen queue meanwhile.
 */
package com.gallatia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;
import com.velbetix.demo.image.ImagePagerActivity;
import com.velbetix.demo.image.ImagePagerActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: the Files tab browses the router's share over SMB and the phone, and copies between them. */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {

	/** This test's folder in the share (Samba's sda1 is Stubs.DISK/sda1). */
	final File share = new File(Stubs.DISK, "sda1/l1-files");
	/** This test's folder on the phone: the tab lists the phone from /storage. */
	final File phone = new File("/storage/l1-phone");
	/**
	 * True only when this test created the /storage parent, so cleanUp removes that parent only
	 * then and leaves a directory that already existed.
	 */
	boolean madeStorage;

	@Before
	public void router() throws Exception {
		// LAN mode and a reset router stub, so every test starts from the stub's default state
		// rather than one left by an earlier test.
		TestUtil.lan();
		RouterStub.reset();
		share.mkdirs();
		// Must be read before mkdirs, because after it the parent always exists and the flag would
		// always be false.
		madeStorage = !phone.getParentFile().exists();
		phone.mkdirs();
	}

	@After
	public void cleanUp() {
		delete(share);
		delete(phone);
		// The parent is deleted last, after its l1-phone child is gone, since File.delete does
		// nothing on a non-empty directory.
		if (madeStorage)
			phone.getParentFile().delete();
	}

	static void delete(File f) {
		// Depth-first: children go before their directory, because File.delete fails on a
		// non-empty one. listFiles gives null for a plain file or a missing path, which ends the
		// recursion there.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** MainActivity_ as a LAN login opens it, on its Files tab. */
	public static MainActivity_ filesTab() throws Exception {
		MainActivity_ main = ZhuangtaiFragmentTest.openMain(TestUtil.lanMain());
		// The tab's list views are looked up only after the wait, since lv_wenjian is absent from
		// the tree until the tab has been shown.
		main.findViewById(R.id.wenjian_layout).performClick();
		TestUtil.waitFor("the Files tab", 10, () -> main.findViewById(R.id.lv_wenjian) != null);
		return main;
	}

	/** The files tab's share list of main, opened at sda1/l1-files. */
	static ListView shareFolder(MainActivity_ main) throws Exception {
		ListView shared = (ListView) main.findViewById(R.id.lv_wenjian);
		// Order matters: the l1-files row exists only inside the sda1 listing.
		open(shared, "sda1");
		open(shared, "l1-files");
		return shared;
	}

	/** The row of the file list showing name. */
	public static View row(ListView list, String name) throws Exception {
		// File rows are matched on the text of their tv_pc2 view.
		return rowWith(list, R.id.tv_pc2, name);
	}

	static View rowWith(ListView list, int id, String text) throws Exception {
		// A one-element array lets the polling lambda hand the matched view back to the caller.
		View[] found = new View[1];
		TestUtil.waitFor("row " + text, 30, () -> {
			// Cleared on each poll so a view matched on an earlier pass is not returned after the
			// list re-binds. If several rows match, the last one wins. Only laid-out children are
			// searched, so a row scrolled out of view is never found.
			found[0] = null;
			for (int i = 0; i < list.getChildCount(); i++)
				if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString()))
					found[0] = list.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	public static void open(ListView list, String name) throws Exception {
		// Used for folders and files alike: a folder row's click descends into it, and a file
		// row's click opens it.
		row(list, name).performClick();
		TestUtil.waitFor("the click", 5, () -> true);
	}

	/** Enters selection mode on the row's select button, then picks the row. */
	static void select(ListView list, String name) throws Exception {
		// The tap on ll_select enters selection mode. The row is then fetched again rather than
		// reused, and its plain click adds it to the selection.
		row(list, name).findViewById(R.id.ll_select).performClick();
		TestUtil.waitFor("selection mode", 5, () -> list.getRootView().findViewById(R.id.fl_fuzhi).getVisibility() == View.VISIBLE);
		row(list, name).performClick();
	}

	/**
	 * A pull on the list: the layout calls its listener when the spinner's animation ends, and Robolectric
	 * draws no frames to run that animation, so the call is made here.
	 */
	static void pullToRefresh(View swipe) {
		// The listener is read from the support layout's private field by reflection, so getField
		// fails if that field is ever renamed.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
	}

	/** The image viewer's intent, skipping what the status tab's pollers may have started meanwhile. */
	public static Intent viewerStarted(MainActivity_ main) {
		Intent started;
		do {
			started = shadowOf(main).getNextStartedActivity();
			// Fails the test once the queue runs out without an ImagePagerActivity start, instead
			// of looping on null.
			assertNotNull("the image viewer started", started);
		} while (!started.getComponent().getClassName().equals(ImagePagerActivity.class.getName()));
		return started;
	}

	static String cache(String name) {
		// The viewer receives local paths under the external storage cache, and the tests compare
		// its images extra with these paths.
		return Environment.getExternalStorageDirectory().getPath() + "/com.gallatia.data/cache/" + name;
	}

	static byte[] read(File f) throws Exception {
		// Null for a missing path, so a waitFor condition such as Arrays.equals(expected, read(f))
		// simply stays false until the copy has landed.
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	@Test
	public void browsesOpensMakesAndDeletesInTheShare() throws Exception {
		Files.write(new File(share, "a.png").toPath(), ImagePagerActivityTest.image("png", 40, 30));
		Files.write(new File(share, "b.jpg").toPath(), ImagePagerActivityTest.image("jpeg", 30, 40));
		MainActivity_ main = filesTab();
		ListView shared = shareFolder(main);
		// Waits for the first listing; c.txt is written afterwards, so it can appear only through
		// the refresh.
		row(shared, "b.jpg");

		Files.write(new File(share, "c.txt").toPath(), "note".getBytes("UTF-8"));
		pullToRefresh(main.findViewById(R.id.swipe_ly));
		row(shared, "c.txt");

		open(shared, "a.png");
		Intent viewer = viewerStarted(main);
		String[] images = viewer.getStringArrayExtra("images");
		// Compared as sets because the order of the images extra is not fixed; c.txt is absent
		// because only the folder's images are passed.
		assertEquals(new HashSet<>(Arrays.asList(cache("a.png"), cache("b.jpg"))), new HashSet<>(Arrays.asList(images)));
		assertEquals(new HashSet<>(Arrays.asList("smb://127.0.0.2/sda1/l1-files/a.png", "smb://127.0.0.2/sda1/l1-files/b.jpg")),
				new HashSet<>(Arrays.asList(viewer.getStringArrayExtra("remotepaths"))));
		// The index must point at the tapped file. If image_index is missing, the -1 default
		// throws ArrayIndexOutOfBoundsException.
		assertEquals(cache("a.png"), images[viewer.getIntExtra("image_index", -1)]);

		main.findViewById(R.id.im_add).performClick();
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.et_add)).setText("album");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor("the new folder", 10, () -> new File(share, "album").isDirectory());

		// After album is selected, a plain click on c.txt adds it to the selection, so one
		// shanchu_layout tap deletes both.
		select(shared, "album");
		row(shared, "c.txt").performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ll_caidan).getVisibility());
		main.findViewById(R.id.shanchu_layout).performClick();
		assertEquals(main.getString(R.string.toast_deleteing), ShadowToast.getTextOfLatestToast());
		TestUtil.waitFor("the deletion", 10, () -> !new File(share, "album").exists() && !new File(share, "c.txt").exists());
		pullToRefresh(main.findViewById(R.id.swipe_ly));
		// Two rows stay (a.png and b.jpg), and the deletion also ends selection mode, which hides
		// fl_fuzhi.
		TestUtil.waitFor("the list without them", 10, () -> shared.getChildCount() == 2);
		assertEquals(View.GONE, main.findViewById(R.id.fl_fuzhi).getVisibility());

		select(shared, "b.jpg");
		// quxiao_layout ends selection without touching the files. The open that follows shows
		// that a click opens the file again rather than selecting it.
		main.findViewById(R.id.quxiao_layout).performClick();
		TestUtil.waitFor("the end of selection", 5, () -> main.findViewById(R.id.fl_fuzhi).getVisibility() == View.GONE
				&& main.findViewById(R.id.ll_caidan).getVisibility() == View.VISIBLE);
		assertTrue(new File(share, "a.png").exists() && new File(share, "b.jpg").exists());
		open(shared, "b.jpg");
		viewerStarted(main);
	}

	@Test
	public void copiesPhoneToShareAndShareToPhone() throws Exception {
		byte[] up = "from the phone".getBytes("UTF-8");
		byte[] down = ImagePagerActivityTest.image("jpeg", 20, 20);
		Files.write(new File(phone, "l1-up.txt").toPath(), up);
		Files.write(new File(share, "l1-down.jpg").toPath(), down);
		MainActivity_ main = filesTab();
		ListView shared = (ListView) main.findViewById(R.id.lv_wenjian);
		ListView local = (ListView) main.findViewById(R.id.local_wenjian);

		// rd_nc shows the phone list and rd_gx the share list. The copy is picked with
		// fuzhi_layout in one list and placed with zhantie_layout in the other.
		main.findViewById(R.id.rd_nc).performClick();
		open(local, "l1-phone");
		select(local, "l1-up.txt");
		main.findViewById(R.id.fuzhi_layout).performClick();
		main.findViewById(R.id.rd_gx).performClick();
		open(shared, "sda1");
		open(shared, "l1-files");
		main.findViewById(R.id.zhantie_layout).performClick();
		TestUtil.waitFor("the copy in the share", 20, () -> Arrays.equals(up, read(new File(share, "l1-up.txt"))));
		transferred(main, "l1-up.txt");

		// The share list is still inside l1-files and the phone list inside l1-phone from the
		// first copy, so no folder needs opening for the reverse copy.
		main.findViewById(R.id.rd_gx).performClick();
		select(shared, "l1-down.jpg");
		main.findViewById(R.id.fuzhi_layout).performClick();
		main.findViewById(R.id.rd_nc).performClick();
		main.findViewById(R.id.zhantie_layout).performClick();
		TestUtil.waitFor("the copy on the phone", 20, () -> Arrays.equals(down, read(new File(phone, "l1-down.jpg"))));
		transferred(main, "l1-down.jpg");
	}

	/** The transfer list shows the task at 100%, then the finished list shows it. */
	static void transferred(MainActivity_ main, String name) throws Exception {
		main.findViewById(R.id.rd_wjcs).performClick();
		// Each finished copy must appear both in lv_wjcs at 100% with wenjian_wancheng, and in
		// lv_wjcs_downover with wenjian_downloadOver.
		View task = rowWith((ListView) main.findViewById(R.id.lv_wjcs), R.id.tv_wjcs_name, name);
		assertEquals("100%", ((TextView) task.findViewById(R.id.tv_wjcs_progress)).getText().toString());
		assertEquals(main.getString(R.string.wenjian_wancheng), ((TextView) task.findViewById(R.id.tv_wjcs_tishi)).getText().toString());
		main.findViewById(R.id.rd_downover).performClick();
		View done = rowWith((ListView) main.findViewById(R.id.lv_wjcs_downover), R.id.tv_wjcs_name, name);
		assertEquals(main.getString(R.string.wenjian_downloadOver), ((TextView) done.findViewById(R.id.tv_wjcs_tishi)).getText().toString());
	}

	@Test
	public void drawingTheRowsTellsTheListOfNoChange() throws Exception {
		Files.write(new File(share, "c.txt").toPath(), "note".getBytes("UTF-8"));
		Files.write(new File(share, "d.txt").toPath(), "more".getBytes("UTF-8"));
		MainActivity_ main = filesTab();
		ListView shared = shareFolder(main);
		// The observer is registered only after the first listing, so only notifications from the
		// later refresh are counted.
		row(shared, "d.txt");
		int[] changes = { 0 };
		shared.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		pullToRefresh(main.findViewById(R.id.swipe_ly));
		row(shared, "c.txt");
		// Exactly one onChanged is expected. Any extra count comes from the adapter notifying
		// while its rows are drawn.
		assertEquals("the refresh's own change only", 1, changes[0]);
	}

	@Test
	public void refusesAnEmptyFolderNameAndAnEmptyCopy() throws Exception {
		Files.write(new File(share, "c.txt").toPath(), "note".getBytes("UTF-8"));
		MainActivity_ main = filesTab();
		ListView shared = shareFolder(main);

		main.findViewById(R.id.im_add).performClick();
		int toasts = ShadowToast.shownToastCount();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor("the toast", 5, () -> true);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.toast_null), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("c.txt"), Arrays.asList(share.list()));

		// Selection mode is entered without picking any row, so fuzhi_layout has nothing to copy.
		// Selection then ends with ll_caidan back and zhantie_layout hidden.
		row(shared, "c.txt").findViewById(R.id.ll_select).performClick();
		main.findViewById(R.id.fuzhi_layout).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.fl_fuzhi).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_caidan).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.zhantie_layout).getVisibility());
	}

	/** The next file or address a viewer was started with (ACTION_VIEW), skipping other starts. */
	public static Intent viewed(MainActivity_ main) throws Exception {
		Intent[] found = new Intent[1];
		TestUtil.waitFor("a viewer", 20, () -> {
			// Each pass drains the started-activity queue, so starts that are not ACTION_VIEW are
			// consumed and lost. The assignment inside the return always yields true, because i is
			// non-null there.
			for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity())
				if (Intent.ACTION_VIEW.equals(i.getAction()))
					return (found[0] = i) != null;
			return false;
		});
		return found[0];
	}

	@Test
	public void opensSameNamedFilesOfTwoFoldersAndAFileOfUnknownType() throws Exception {
		new File(share, "sub").mkdirs();
		Files.write(new File(share, "same.txt").toPath(), "upper".getBytes("UTF-8"));
		Files.write(new File(share, "sub/same.txt").toPath(), "lower".getBytes("UTF-8"));
		Files.write(new File(share, "sub/notes.xyz").toPath(), "data".getBytes("UTF-8"));
		MainActivity_ main = filesTab();
		ListView shared = shareFolder(main);
		open(shared, "same.txt");
		// The viewer gets a local file, and its content tells which same.txt was fetched; the
		// sub/same.txt open must not give back the upper file's copy.
		assertEquals("upper", new String(read(new File(viewed(main).getData().getPath())), "UTF-8"));
		open(shared, "sub");
		open(shared, "same.txt");
		assertEquals("lower", new String(read(new File(viewed(main).getData().getPath())), "UTF-8"));

		open(shared, "notes.xyz");
		// A file whose type the tab does not map is handed to the viewer as an address on the
		// local play port, with its share path percent-encoded.
		assertEquals("http://127.0.0.1:8089/smb=127.0.0.2%2Fsda1%2Fl1-files%2Fsub%2Fnotes.xyz", viewed(main).getDataString());
	}
}
