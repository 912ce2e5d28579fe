package com.velbetix.demo.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.TestUtil;
import com.gallatia.fragment.FileListFragmentTest;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Job 16: the image viewer pages through a share folder's images, fetched from SMB into its cache. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

	/** This test's folder in the share (Samba's sda1 is Stubs.DISK/sda1). */
	final File share = new File(Stubs.DISK, "sda1/l1-pager");
	final String[] names = { "l1-p1.png", "l1-p2.jpg", "l1-p3.png" };
	final int[][] sizes = { { 40, 30 }, { 30, 40 }, { 50, 20 } };
	final byte[][] images = new byte[3][];

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		// As on a device, a missing or partly written file decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		share.mkdirs();
		for (int i = 0; i < names.length; i++) {
			images[i] = image(names[i].endsWith(".png") ? "png" : "jpeg", sizes[i][0], sizes[i][1]);
			Files.write(new File(share, names[i]).toPath(), images[i]);
		}
	}

	@After
	public void cleanUp() {
		for (File f : share.listFiles())
			f.delete();
		share.delete();
	}

	/** A small real image in format (an ImageIO name: png, jpeg). */
	public static byte[] image(String format, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, x * 255 / w << 16 | y * 255 / h << 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static File cache(String name) {
		return new File(Environment.getExternalStorageDirectory(), "com.gallatia.data/cache/" + name);
	}

	static byte[] read(File f) throws Exception {
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** The bitmap on the pager's page of name. */
	static Bitmap shown(ViewPager pager, String name) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (name.equals(((TextView) page.findViewById(R.id.tv_image_name)).getText().toString()))
				return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap();
		}
		throw new AssertionError("no page " + name);
	}

	/** Checks that page i of the pager shows image i decoded from its cache file. */
	void showsCached(ViewPager pager, int i) {
		Bitmap bitmap = shown(pager, names[i]);
		assertEquals(cache(names[i]).getPath(), shadowOf(bitmap).getCreatedFromPath());
		assertEquals(sizes[i][0], bitmap.getWidth());
		assertEquals(sizes[i][1], bitmap.getHeight());
	}

	/** A finger dragging the pager from right to left. */
	static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, w = pager.getWidth();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens this test's folder in main's Files tab, waits for its images in the cache, taps the first row; its name. */
	String tapFirstCached(MainActivity_ main) throws Exception {
		ListView shared = (ListView) main.findViewById(R.id.lv_wenjian);
		FileListFragmentTest.open(shared, "sda1");
		FileListFragmentTest.open(shared, "l1-pager");
		// The list's previews fetch the images it shows from SMB into the cache.
		TestUtil.waitFor("the cached images", 20, () -> {
			for (int i = 0; i < names.length; i++)
				if (!Arrays.equals(images[i], read(cache(names[i]))))
					return false;
			return true;
		});
		String first = ((TextView) shared.getChildAt(0).findViewById(R.id.tv_pc2)).getText().toString();
		FileListFragmentTest.open(shared, first);
		return first;
	}

	@Test
	public void swipesThroughTheFolderFromTheCache() throws Exception {
		MainActivity_ main = FileListFragmentTest.filesTab();
		// The viewer pages in the list's order; the first row opens it on its first page.
		tapFirstCached(main);

		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class,
				FileListFragmentTest.viewerStarted(main)).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		String[] order = viewer.getIntent().getStringArrayExtra("images");
		assertEquals(names.length, order.length);
		for (int p = 0; p < order.length; p++) {
			if (p > 0)
				swipeLeft(pager);
			assertEquals(p, pager.getCurrentItem());
			showsCached(pager, Arrays.asList(names).indexOf(new File(order[p]).getName()));
		}
	}

	/** Under native graphics (the start's mode), decoding a cached picture closes its file through java.io. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheTappedCachedPictureUnderNativeGraphics() throws Exception {
		MainActivity_ main = FileListFragmentTest.filesTab();
		String tapped = tapFirstCached(main);

		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class,
				FileListFragmentTest.viewerStarted(main)).setup().get();
		Bitmap bitmap = shown((ViewPager) viewer.findViewById(R.id.pager), tapped);
		int i = Arrays.asList(names).indexOf(tapped);
		assertEquals(sizes[i][0], bitmap.getWidth());
		assertEquals(sizes[i][1], bitmap.getHeight());
	}

	@Test
	public void largeLocalPhotoIsDecodedScaledDownToTheScreen() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/l1-large.png");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), image("png", 2000, 1500));
		Intent it = new Intent(TestUtil.app(), ImagePagerActivity.class);
		it.putExtra("images", new String[] { photo.getPath() });
		it.putExtra("path", photo.getPath());
		it.putExtra("remotepaths", new String[] { photo.getPath() });
		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, it).setup().get();
		Bitmap bitmap = shown((ViewPager) viewer.findViewById(R.id.pager), photo.getName());
		assertEquals(photo.getPath(), shadowOf(bitmap).getCreatedFromPath());
		assertTrue("decoded at " + bitmap.getWidth() + " px wide", bitmap.getWidth() <= 2000 / 4);
		photo.delete();
	}

	@Test
	public void fetchesAnImageNotCachedYetFromSmb() throws Exception {
		// The share list makes the cache folder as it shows a folder's images; these have not been fetched.
		cache("").mkdirs();
		String[] cached = new String[names.length];
		String[] remote = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			cached[i] = cache(names[i]).getPath();
			remote[i] = "smb://" + Stubs.ROUTER_IP + "/sda1/l1-pager/" + names[i];
		}
		Intent it = new Intent(TestUtil.app(), ImagePagerActivity.class);
		it.putExtra("images", cached);
		it.putExtra("path", cached[2]);
		it.putExtra("remotepaths", remote);
		it.putExtra("image_index", 2);
		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, it).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(R.drawable.ic_empty, shadowOf(shown(pager, names[2])).getCreatedFromResId());

		// the last page and the one beside it
		TestUtil.waitFor("the fetched images", 20, () -> Arrays.equals(images[1], read(cache(names[1])))
				&& Arrays.equals(images[2], read(cache(names[2]))));
		// The viewer loads its pages again 5 s after it found one missing, on the page it showed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, pager.getCurrentItem());
		showsCached(pager, 2);
	}
}
