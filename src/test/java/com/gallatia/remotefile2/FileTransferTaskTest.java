package com.gallatia.remotefile2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gallatia.TestUtil;
import com.gallatia.stubs.Stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What job 34's remote copies rest on: a transfer task of type 0 brings a whole file of the
 * router's disk to the phone through the file relay, one of type 2 takes a whole file back.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTaskTest {

	@Test
	public void downloadAndUploadMoveWholeFilesThroughTheRelay() throws Exception {
		Stubs.startAll();
		File remote = new File(Stubs.DISK, "sda1/relay-test-" + System.nanoTime());
		remote.mkdirs();
		File local = Files.createTempDirectory("relay-test").toFile();
		byte[] data = new byte[230 * 1014 + 5];
		new Random(34).nextBytes(data);
		Files.write(new File(remote, "a.bin").toPath(), data);
		String dir = "/sda1/" + remote.getName();

		// as KIFileTask.newstart drives it, with the ids of the cloud login
		final FileTransferTask down = new FileTransferTask("user-34", "router-34", 1, 0, dir + "/a.bin",
				local.getPath());
		down.start();
		TestUtil.waitFor("the download", 60, () -> down.getStatus() == FileTransferTask.STATUS_FINISHED);
		assertArrayEquals(data, Files.readAllBytes(new File(local, "a.bin").toPath()));

		File b = new File(local, "b.bin");
		new File(local, "a.bin").renameTo(b);
		final FileTransferTask up = new FileTransferTask("user-34", "router-34", 2, 2, b.getPath(), dir);
		up.start();
		TestUtil.waitFor("the upload", 60, () -> up.getStatus() == FileTransferTask.STATUS_FINISHED);
		assertArrayEquals(data, Files.readAllBytes(new File(remote, "b.bin").toPath()));

		new File(remote, "a.bin").delete();
		new File(remote, "b.bin").delete();
		remote.delete();
	}

	/** The relay refuses the exchange for a file the router does not have: the piece ends with that error, transferring nothing. */
	@Test
	public void aRefusedExchangeEndsThePiece() throws Exception {
		Stubs.startAll();
		File local = Files.createTempDirectory("relay-test").toFile();
		final FileTransferTask down = new FileTransferTask("user-34", "router-34", 3, 0,
				"/sda1/no-such-file-" + System.nanoTime(), local.getPath());
		down.start();
		TestUtil.waitFor("the failure", 60, () -> down.getStatus() == FileTransferTask.STATUS_ERROR && !down.isAlive());
		assertEquals(222, down.getPieces()[0].getError());
	}
}
