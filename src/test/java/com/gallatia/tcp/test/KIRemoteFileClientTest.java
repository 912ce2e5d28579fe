package com.gallatia.tcp.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gallatia.stubs.FileRelayStub;
import com.gallatia.stubs.Stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 38: the file-protocol test client uploads a file to the relay given to it and downloads it back, MD5 checked. */
@RunWith(RobolectricTestRunner.class)
public class KIRemoteFileClientTest {

	@Test
	public void uploadsToAndDownloadsFromTheRelay() throws Exception {
		Stubs.startAll();
		File remote = new File(Stubs.DISK, "sda1/tcp-test-" + System.nanoTime());
		remote.mkdirs();
		File local = Files.createTempDirectory("tcp-test").toFile();
		byte[] data = new byte[250 * 1014 + 77]; // three windows of frames, the last one short
		new Random(38).nextBytes(data);
		Files.write(new File(local, "java_test.log").toPath(), data);
		// as the main programs do, with the relay's loopback address given on the command line
		String connect = new JSONObject().put("sysId", "abcdefg").put("userId", "aaaaaaaaaa").put("from", 0)
				.put("taskId", 0).toString();
		String ip = Stubs.CLOUD_IP;
		String dir = "/sda1/" + remote.getName();

		KIRemoteFileClient up = new KIRemoteFileClient(KIRemoteFileClient.generate_upload_config(ip,
				FileRelayStub.PORT, dir, "test2.log", local.getPath(), "java_test.log"), 100, connect);
		up.start();
		up.join(60000);
		assertEquals(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH, up.getStatus());
		assertArrayEquals(data, Files.readAllBytes(new File(remote, "test2.log").toPath()));

		KIRemoteFileClient down = new KIRemoteFileClient(KIRemoteFileClient.generate_download_config(ip,
				FileRelayStub.PORT, local.getPath(), "test.log", dir, "test2.log"), 100, connect);
		down.start();
		down.join(60000);
		assertEquals(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH, down.getStatus());
		assertArrayEquals(data, Files.readAllBytes(new File(local, "test.log").toPath()));

		new File(remote, "test2.log").delete();
		remote.delete();
	}
}
