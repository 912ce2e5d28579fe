package com.gallatia.fragment;

import static com.gallatia.fragment.FileListFragmentRemoteTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.gallatia.RemoteMode;
import com.gallatia.TestUtil;
import com.gallatia.sdk.service.PlayFileService;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 35: in remote mode a song of the router opens as a /ki= address of the local play service,
 * which reads it from the file relay, honouring Range.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentStreamTest {
	final File routerDir = new File(Stubs.DISK, "sda1/stream-" + System.nanoTime());
	final File song = new File(routerDir, "song.mp3");
	ServiceController<PlayFileService> service;

	@After
	public void cleanUp() {
		if (service != null)
			service.destroy();
		song.delete();
		routerDir.delete();
	}

	/**
	 * Logged in through the cloud, the user taps song.mp3 in the router's folder; returns the
	 * address the player is given, with the play service that the files tab started running.
	 */
	String tapSong() throws Exception {
		MainActivity_ main = RemoteMode.login("13800000035");
		ListView shared = FileListFragmentRemoteTest.folder(main, routerDir.getName());
		row(shared, "song.mp3").performClick();
		Intent play;
		do
			play = shadowOf(main).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(play.getAction()));
		assertEquals("audio/*", play.getType());

		Intent start;
		do
			start = shadowOf(main).getNextStartedService();
		while (!start.getComponent().getClassName().equals(PlayFileService.class.getName()));
		service = Robolectric.buildService(PlayFileService.class, start).create().startCommand(0, 1);
		TestUtil.waitFor("the play service", 10, () -> {
			try (Socket s = new Socket("127.0.0.1", 8089)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return play.getDataString();
	}

	@Test
	public void aRouterSongStreamsFromTheRelayWithRange() throws Exception {
		byte[] data = new byte[250 * 1024 + 11];
		new Random(35).nextBytes(data);
		routerDir.mkdirs();
		Files.write(song.toPath(), data);

		String url = tapSong();
		assertEquals("http://127.0.0.1:8089/ki=%2F%2Fsda1%2F" + routerDir.getName() + "%2Fsong.mp3", url);
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestProperty("Range", "bytes=70000-200000");
		assertEquals(206, http.getResponseCode());
		assertEquals("bytes 70000-200000/" + data.length, http.getHeaderField("Content-Range"));
		try (InputStream in = http.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(data, 70000, 200001), in.readAllBytes());
		}
	}

	/** A stream is read from the relay only once the router takes router_file_action for the file. */
	@Test
	public void aSongTheRouterNoLongerHasIsNotServed() throws Exception {
		routerDir.mkdirs();
		Files.write(song.toPath(), new byte[1000]);
		String url = tapSong();
		song.delete();

		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(502, http.getResponseCode());
		assertEquals(1, CloudStub.requests("router_file_action").size());
	}

	/** A range past 2 GB of a large video is read where it lies. */
	@Test
	public void aRangePastTwoGigabytesIsReadWhereItLies() throws Exception {
		byte[] data = new byte[5000];
		new Random(101).nextBytes(data);
		routerDir.mkdirs();
		long at = (1L << 31) + 1000;
		try (RandomAccessFile f = new RandomAccessFile(song, "rw")) {
			f.seek(at); // the rest is a hole of the file
			f.write(data);
		}
		HttpURLConnection http = (HttpURLConnection) new URL(tapSong()).openConnection();
		http.setRequestProperty("Range", "bytes=" + at + "-" + (at + data.length - 1));
		assertEquals(206, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}
}
