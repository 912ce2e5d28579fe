/*
 * Tests guest mode in YoukeActivity against a Samba share and the phone's storage. Helpers wait
 * until no thread of the screen is running (screenBusy), find a list row by its tv_pc2 text and
 * click it, and collect the next started intent. The main test writes a text file and a
 * 100000-byte file into sda1, waits for the workgroup browse list, opens both files and streams
 * the audio file's bytes through PlayFileService. The other test checks that destroying the screen
 * removes its posted refresh runnable.
 */
package com.gallatia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.sdk.service.PlayFileService;
import com.gallatia.stubs.Stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import jcifs.smb.SmbFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: guest mode browses the workgroup's hosts, their shares and the phone, and opens files. */
@RunWith(RobolectricTestRunner.class)
public class YoukeActivityTest {

	/** True while a thread of the screen (a host scan, a listing) still runs. */
	static boolean screenBusy() {
		// Scans every thread's stack except this one. Any frame whose class name starts with
		// YoukeActivity's name, including its nested and anonymous classes, counts as busy.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (e.getKey() != Thread.currentThread())
				for (StackTraceElement frame : e.getValue())
					if (frame.getClassName().startsWith(YoukeActivity.class.getName()))
						return true;
		// This point is reached only when no other thread has a frame of the screen's classes.
		return false;
	}

	/** The row showing name, once the screen has finished listing. */
	static View row(ListView list, String name) throws Exception {
		// The one-element array lets the lambda hand back the row it found.
		View[] found = new View[1];
		// Only rows currently laid out as children are searched, and the search waits until no
		// thread of the screen is running so that the list is complete. If several rows match, the
		// last one wins.
		TestUtil.waitFor("row " + name, 30, () -> {
			if (screenBusy())
				return false;
			for (int i = 0; i < list.getChildCount(); i++)
				if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_pc2)).getText().toString()))
					found[0] = list.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	static void open(ListView list, String name) throws Exception {
		// The click goes to the row's rl_gx view, which is the part that opens the entry.
		row(list, name).findViewById(R.id.rl_gx).performClick();
	}

	/** The activity the screen starts, once the row's thread has started it. */
	static Intent started(YoukeActivity youke) throws Exception {
		Intent[] it = new Intent[1];
		// The file copy and the start run on the row's thread, so the started intent is polled for
		// up to 30 s.
		TestUtil.waitFor("the viewer started", 30, () -> (it[0] = shadowOf(youke).getNextStartedActivity()) != null);
		return it[0];
	}

	@Test
	public void browsesWorkgroupSharesAndPhoneAndOpensFiles() throws Exception {
		File sda1 = new File(Stubs.DISK, "sda1");
		sda1.mkdirs();
		Files.write(new File(sda1, "note.txt").toPath(), "guest note".getBytes("UTF-8"));
		// Each byte is i*7 cut to 8 bits, so a shifted range shows up in the comparison. For
		// example, index 1000 holds 7000 mod 256, which is 88.
		byte[] song = new byte[100000];
		for (int i = 0; i < song.length; i++)
			song[i] = (byte) (i * 7);
		Files.write(new File(sda1, "song.mp3").toPath(), song);
		// deleteOnExit removes both files from the shared disk when the JVM ends.
		new File(sda1, "note.txt").deleteOnExit();
		new File(sda1, "song.mp3").deleteOnExit();
		// nmbd lists the server about 30 s after it starts (stubs/samba-start).
		TestUtil.waitFor("the workgroup's browse list", 90, () -> {
			// Listing the workgroup root throws IOException or returns no entries until the browse
			// list has the server, and either case keeps the wait going.
			try {
				return new SmbFile("smb://workgroup/").listFiles().length > 0;
			} catch (IOException e) {
				return false;
			}
		});

		// The screen is built only once the workgroup lists a host, so its first scan finds one.
		YoukeActivity youke = Robolectric.buildActivity(YoukeActivity.class).setup().get();
		ListView list = (ListView) youke.findViewById(R.id.lv_wenjian2);
		// Host and share rows end with "/", and files show their bare names.
		open(list, "ROUTER/");
		open(list, "sda1/");
		open(list, "note.txt");
		// The tap returns before the copy ends, so no intent has been started yet.
		assertNull("the tap does not wait for the file's copy", shadowOf(youke).getNextStartedActivity());
		Intent text = started(youke);
		assertEquals(Intent.ACTION_VIEW, text.getAction());
		assertEquals("text/*", text.getType());
		// The intent points at a local copy whose contents must match the written text.
		assertEquals("guest note", new String(Files.readAllBytes(new File(text.getData().getPath()).toPath()), "UTF-8"));

		open(list, "song.mp3");
		Intent audio = started(youke);
		assertEquals("audio/*", audio.getType());
		// Audio is not copied; it goes through a local HTTP server on port 8089 with the SMB path
		// URL-encoded.
		assertEquals("http://127.0.0.1:8089/smb=127.0.0.2%2Fsda1%2Fsong.mp3", audio.getDataString());
		ServiceController<PlayFileService> service = Robolectric.buildService(PlayFileService.class,
				shadowOf(youke).getNextStartedService()).create().startCommand(0, 1);
		// The finally block stops the service even if an assertion fails.
		try {
			// Waits until port 8089 accepts a connection, which means the service is listening.
			TestUtil.waitFor("the play service", 10, () -> {
				try (Socket s = new Socket("127.0.0.1", 8089)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			HttpURLConnection http = (HttpURLConnection) new URL(audio.getDataString()).openConnection();
			// A range from byte 1000 on expects 206 Partial Content and the last 99000 bytes of
			// song.
			http.setRequestProperty("Range", "bytes=1000-");
			assertEquals(206, http.getResponseCode());
			try (InputStream in = http.getInputStream()) {
				byte[] got = new byte[song.length];
				int n = 0;
				// Reads until the stream ends. got has room for the whole song, so an oversized
				// answer would show in the comparison.
				for (int r; (r = in.read(got, n, got.length - n)) > 0;)
					n += r;
				assertArrayEquals(Arrays.copyOfRange(song, 1000, song.length), Arrays.copyOf(got, n));
			}
		} finally {
			// Destroying the service frees port 8089.
			service.destroy();
		}

		// rd_nc2 switches the list to the phone's storage.
		youke.findViewById(R.id.rd_nc2).performClick();
		open(list, "GALLATIA");
		open(list, "tmp");
		// The test passes only if a note.txt row appears in GALLATIA/tmp.
		row(list, "note.txt");
	}

	@Test
	public void destroyedScreenStopsRefreshingTheHostList() throws Exception {
		ActivityController<YoukeActivity> controller = Robolectric.buildActivity(YoukeActivity.class).setup();
		// The refresh is checked only after the first host scan is over.
		TestUtil.waitFor("the first host scan", 30, () -> !screenBusy());
		// The handler and its refresh runnable are static fields, read through reflection.
		Handler handler = ReflectionHelpers.getStaticField(YoukeActivity.class, "handler");
		Runnable refresh = ReflectionHelpers.getStaticField(YoukeActivity.class, "runnable");
		// While the screen is alive, the refresh is posted on the handler.
		assertTrue(handler.hasCallbacks(refresh));

		controller.pause().stop().destroy();
		// Destroying the screen must remove the posted refresh, or it would keep running after the
		// screen is gone.
		assertFalse("no refresh after the screen is gone", handler.hasCallbacks(refresh));
	}
}
