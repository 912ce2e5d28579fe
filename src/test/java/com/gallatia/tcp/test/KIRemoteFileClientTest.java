/*
 * Runs KIRemoteFileClient threads against FileRelayStub, and against a ServerSocket on which the
 * test plays the relay itself. The first test uploads random bytes to a folder of Stubs.DISK and
 * downloads them back. It then resumes a download from a leftover swap file, which fails the MD5
 * check. The second test checks the status each failure path ends with. The third speaks the frame
 * protocol by hand to make the client send one frame again. frame reads one frame: a 10-byte
 * header whose bytes 6 and 7 give the body length, then that body.
 */
package com.gallatia.tcp.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallatia.remotefile2.Frame;
import com.gallatia.stubs.FileRelayStub;
import com.gallatia.stubs.Stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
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
		// The source file is written under the local temp folder by the name the upload config
		// names.
		Files.write(new File(local, "java_test.log").toPath(), data);
		// as the main programs do, with the relay's loopback address given on the command line
		String connect = new JSONObject().put("sysId", "abcdefg").put("userId", "aaaaaaaaaa").put("from", 0)
				.put("taskId", 0).toString();
		// The relay's loopback address; every config below connects there.
		String ip = Stubs.CLOUD_IP;
		String dir = "/sda1/" + remote.getName();

		// The config takes the relay address and port, the remote folder and name, then the local
		// folder and name; 100 and the connect JSON go to the client as they are.
		KIRemoteFileClient up = new KIRemoteFileClient(KIRemoteFileClient.generate_upload_config(ip,
				FileRelayStub.PORT, dir, "test2.log", local.getPath(), "java_test.log"), 100, connect);
		up.start();
		// join is bounded, and the status is asserted afterwards, so a client still running fails
		// the test instead of hanging it.
		up.join(60000);
		assertEquals(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH, up.getStatus());
		assertArrayEquals(data, Files.readAllBytes(new File(remote, "test2.log").toPath()));

		KIRemoteFileClient down = new KIRemoteFileClient(KIRemoteFileClient.generate_download_config(ip,
				FileRelayStub.PORT, local.getPath(), "test.log", dir, "test2.log"), 100, connect);
		down.start();
		down.join(60000);
		assertEquals(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH, down.getStatus());
		assertArrayEquals(data, Files.readAllBytes(new File(local, "test.log").toPath()));

		// a swap file left by another download is resumed, and the whole file's MD5 then differs
		Files.write(new File(local, "again.log.swap").toPath(), new byte[5000]);
		KIRemoteFileClient again = new KIRemoteFileClient(KIRemoteFileClient.generate_download_config(ip,
				FileRelayStub.PORT, local.getPath(), "again.log", dir, "test2.log"), 100, connect);
		again.start();
		again.join(60000);
		// When the whole file's MD5 does not match, the client ends with FILE_MD5_ERR and no
		// again.log is kept.
		assertEquals(KIFileProtoDefine.FILE_MD5_ERR, again.getStatus());
		assertFalse(new File(local, "again.log").exists());

		new File(remote, "test2.log").delete();
		remote.delete();
	}

	/** A missing download folder, a relay that is not there and a login the relay refuses each end the client with their status. */
	@Test
	public void stopsOnAConfigErrorNoRelayAndARefusedLogin() throws Exception {
		Stubs.startAll();
		// Same login as the first test, without taskId.
		String connect = new JSONObject().put("sysId", "abcdefg").put("userId", "aaaaaaaaaa").put("from", 0).toString();
		// A folder under a new temp directory that is never created.
		File missing = new File(Files.createTempDirectory("tcp-test").toFile(), "missing");
		KIRemoteFileClient down = new KIRemoteFileClient(KIRemoteFileClient.generate_download_config(Stubs.CLOUD_IP,
				FileRelayStub.PORT, missing.getPath(), "a.log", "/sda1", "a.log"), 100, connect);
		down.start();
		down.join(30000);
		assertFalse(down.isAlive());
		assertEquals(KIFileProtoDefine.DOWNLOAD_FOLDER_NOT_EXIST, down.getStatus());

		File file = Files.createTempFile("tcp-test", ".log").toFile();
		int closed;
		// Binding port 0 and closing at once gives a port with no listener, so the upload's
		// connect fails.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(Stubs.CLOUD_IP))) {
			closed = free.getLocalPort();
		}
		KIRemoteFileClient up = new KIRemoteFileClient(KIRemoteFileClient.generate_upload_config(Stubs.CLOUD_IP,
				closed, "/sda1", "a.log", file.getParent(), file.getName()), 100, connect);
		up.start();
		up.join(30000);
		assertFalse(up.isAlive());
		assertEquals(KIFileProtoDefine.FILE_TRANSFER_ERR, up.getStatus());

		// the relay closes the connection of a login without a user
		KIRemoteFileClient refused = new KIRemoteFileClient(KIRemoteFileClient.generate_upload_config(Stubs.CLOUD_IP,
				FileRelayStub.PORT, "/sda1", "a.log", file.getParent(), file.getName()), 100, "{\"sysId\":\"abcdefg\"}");
		refused.start();
		refused.join(30000);
		assertFalse(refused.isAlive());
		file.delete();
	}

	/** A relay that lost a frame of the upload asks for it by its number, and gets it again. */
	@Test
	public void sendsALostFrameAgain() throws Exception {
		// Three bodies of 1014 bytes, so frame 2 holds bytes 1014 to 2027.
		byte[] data = new byte[3 * 1014];
		new Random(22).nextBytes(data);
		File file = Files.createTempFile("tcp-test", ".log").toFile();
		Files.write(file.toPath(), data);
		// The test is the relay here, on a free loopback port.
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName(Stubs.CLOUD_IP))) {
			KIRemoteFileClient up = new KIRemoteFileClient(KIRemoteFileClient.generate_upload_config(Stubs.CLOUD_IP,
					relay.getLocalPort(), "/sda1", "a.log", file.getParent(), file.getName()), 100, "{}");
			up.start();
			try (Socket s = relay.accept()) {
				s.setSoTimeout(20000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// Order the client must follow: it sends type 4, gets type 5, then sends type 9
				// and gets type 10 with the ops body followed by type 2.
				assertEquals(4, frame(in).getType());
				out.write(new Frame((byte) 0, (byte) 5, 1).toBytes());
				assertEquals(9, frame(in).getType());
				byte[] ops = "{\"ops\":0}".getBytes();
				out.write(new Frame((byte) 0, (byte) 10, 1, (short) ops.length, (byte) 0, (byte) 0, ops).toBytes());
				out.write(new Frame((byte) 0, (byte) 2, 1).toBytes());
				// Frames are read and dropped until one of type 6 arrives.
				while (frame(in).getType() != 6)
					;
				out.write(new Frame((byte) 0, (byte) 1, 2).toBytes()); // frame 2 did not arrive
				// The next frame is the resent one: type 0, seq 2, carrying the second 1014-byte
				// slice.
				Frame again = frame(in);
				assertEquals(0, again.getType());
				assertEquals(2, again.getSeq());
				assertArrayEquals(Arrays.copyOfRange(data, 1014, 2028), again.getBody());
				// A type-7 frame with seq 4 is what lets the client finish with
				// FILE_TRANSFER_STATUS_FINISH.
				out.write(new Frame((byte) 0, (byte) 7, 4).toBytes());
			}
			up.join(30000);
			assertEquals(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH, up.getStatus());
		}
		file.delete();
	}

	static Frame frame(DataInputStream in) throws IOException {
		// The 1024-byte buffer holds the 10-byte header plus a body of up to 1014 bytes.
		byte[] b = new byte[1024];
		in.readFully(b, 0, 10);
		// Bytes 6 and 7 are the body length, big-endian and unsigned, e.g. 0x03 0xF6 gives 1014.
		in.readFully(b, 10, (b[6] & 0xff) << 8 | b[7] & 0xff);
		// Frame parses the header and body from the buffer.
		return new Frame(b);
	}
}
