package com.gallatia.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.RemoteMode;
import com.gallatia.TestUtil;
import com.gallatia.sdk.fileTask.KIConfig;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 34: logged in through the cloud, the files tab lists the router's folders through the relay,
 * makes a folder, deletes a file, and copies files both ways through the file relay, with the
 * transfer list.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentRemoteTest {
	final String name = "remote-files-" + System.nanoTime();
	/** The folder on the router's disk, and one in the phone's storage (the files tab's own root). */
	final File routerDir = new File(Stubs.DISK, "sda1/" + name);
	final File phoneDir = new File(FileListFragment.memFilePathRoot, name);
	/** The phone's root folder is made for the test where the machine has none. */
	final boolean phoneRootMade = !phoneDir.getParentFile().exists();

	@After
	public void cleanUp() {
		for (File dir : new File[] { routerDir, phoneDir }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				files[i].delete();
			dir.delete();
		}
		if (phoneRootMade)
			phoneDir.getParentFile().delete();
	}

	/** The row of list showing name. */
	static View row(final ListView list, final String name) throws Exception {
		final View[] found = new View[1];
		TestUtil.waitFor("row " + name, 30, () -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_pc2)).getText().toString()))
					return (found[0] = list.getChildAt(i)) != null;
			return false;
		});
		return found[0];
	}

	/** A long press starts choosing, a tap picks the file, then the action (copy, delete) is tapped. */
	static void choose(ListView list, String name, View action) throws Exception {
		row(list, name).performLongClick();
		row(list, name).performClick();
		action.performClick();
	}

	static Set<String> names(ListView list) {
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_wjcs_name)).getText().toString());
		return names;
	}

	/** Whether the transfer list (shown once) still holds a task of the file name. */
	static boolean running(ListView transfers, String name) {
		if (transfers.getAdapter() == null)
			return true;
		for (int i = 0; i < transfers.getAdapter().getCount(); i++)
			if (name.equals(((KIFileTask) transfers.getAdapter().getItem(i)).getName()))
				return true;
		return false;
	}

	/** The files tab of main, opened at the router's folder sda1/folder. */
	static ListView folder(MainActivity_ main, String folder) throws Exception {
		main.findViewById(R.id.wenjian_layout).performClick();
		TestUtil.waitFor("the files tab", 30, () -> main.findViewById(R.id.lv_wenjian) != null);
		ListView shared = (ListView) main.findViewById(R.id.lv_wenjian);
		row(shared, "sda1").performClick();
		row(shared, folder).performClick();
		return shared;
	}

	static byte[] bytes(int size, long seed) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	@Test
	public void listsMakesDeletesAndCopiesBothWaysThroughTheRelays() throws Exception {
		MainActivity_ main = RemoteMode.login("13800000034");
		byte[] fromRouter = bytes(300 * 1024 + 7, 34), fromPhone = bytes(200 * 1024 + 3, 43);
		routerDir.mkdirs();
		Files.write(new File(routerDir, "from-router.bin").toPath(), fromRouter);
		phoneDir.mkdirs();
		Files.write(new File(phoneDir, "from-phone.bin").toPath(), fromPhone);

		ListView shared = folder(main, name);
		row(shared, "from-router.bin");
		assertFalse(CloudStub.requests("router_file_list").isEmpty());

		FileListFragment.im_add.performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.et_add)).setText("made");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor("the new folder", 30, () -> new File(routerDir, "made").isDirectory());
		// listed at once
		row(shared, "made");

		// the router's file to the phone, then the phone's file to the router
		choose(shared, "from-router.bin", FileListFragment.fuzhi_layout);
		main.findViewById(R.id.rd_nc).performClick();
		ListView local = (ListView) main.findViewById(R.id.local_wenjian);
		row(local, name).performClick();
		FileListFragment.zhantie_layout.performClick();
		choose(local, "from-phone.bin", FileListFragment.fuzhi_layout);
		main.findViewById(R.id.rd_gx).performClick();
		FileListFragment.zhantie_layout.performClick();

		main.findViewById(R.id.rd_wjcs).performClick();
		final File onPhone = new File(phoneDir, "from-router.bin"), onRouter = new File(routerDir, "from-phone.bin");
		// a finished copy leaves the list of running ones for the finished list
		TestUtil.waitFor("both copies done", 90, () -> onPhone.isFile() && onRouter.isFile()
				&& !running(FileListFragment.lv_wjcs, "from-router.bin") && !running(FileListFragment.lv_wjcs, "from-phone.bin"));
		assertArrayEquals(fromRouter, Files.readAllBytes(onPhone.toPath()));
		assertArrayEquals(fromPhone, Files.readAllBytes(onRouter.toPath()));
		main.findViewById(R.id.rd_downover).performClick();
		TestUtil.waitFor("the finished list", 10, () -> names(FileListFragment.lv_wjcs_downover)
				.containsAll(Arrays.asList("from-router.bin", "from-phone.bin")));

		main.findViewById(R.id.rd_gx).performClick();
		choose(shared, "from-router.bin", FileListFragment.shanchu_layout);
		TestUtil.waitFor("the delete", 30, () -> !new File(routerDir, "from-router.bin").exists());
	}

	/**
	 * The transfer list saved on leaving is the one loaded again, beside the other stored keys; after
	 * a task leaves the list, the later ones answer to their new places.
	 */
	@Test
	public void savedTasksLoadBackAndKeepTheirPlacesAfterADelete() throws Exception {
		KIConfig.SaveConfig("other", "kept");
		List<KIFileTask> tasks = KIFileTaskManager.getAllTask();
		tasks.clear();
		for (int i = 0; i < 3; i++) {
			KIFileTask task = new KIFileTask(null, "/sda1/t" + i, FileListFragment.memFilePathRoot);
			task.setName("t" + i);
			task.setRemote(true);
			task.setUserId("user-34");
			task.setSysId("router-34");
			task.setStatus(KIFileTask.KIFileTaskStatus.Pause);
			tasks.add(task);
		}
		KIFileTaskManager.saveKIFileTasks();
		tasks.clear();
		try {
			KIFileTaskManager.loadKIFileTasks();
			assertEquals(3, tasks.size());
			Properties file = new Properties();
			try (FileInputStream in = new FileInputStream(KIConfig.ConfigFilePath)) {
				file.load(in);
			}
			assertEquals("kept", file.getProperty("other"));

			KIFileTaskManager.delKIFileTask(0);
			KIFileTask last = tasks.get(1);
			assertTrue(KIFileTaskManager.delKIFileTask(last.getId()));
			assertEquals("t1", tasks.get(0).getName());
		} finally { // the copies of the other test start from an empty list
			tasks.clear();
			KIFileTaskManager.saveKIFileTasks();
		}
	}
}
