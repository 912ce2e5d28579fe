/*
 * Tests the app update with real signed packages. setUp gives the installed package the
 * certificate of a fresh "app" key. key adds a key to the per-test PKCS12 store, and apk copies
 * the app's packaged resources and signs them with jarsigner from that store, so key(alias) must
 * run before apk(..., alias). CloudStub then offers the file, and acceptOffer taps the matching
 * dialog's positive button. ShadowSignedArchives supplies the downloaded file's signature, so the
 * installer starts for the "app" key and the screen refuses a package signed with another key.
 */
package com.gallatia.view;

import static com.gallatia.CloudTestUtil.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.gallatia.CloudTestUtil;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 12: the status tab and UpdateActivity_ ask the cloud for a newer app, download it and start
 * the installer only for a package signed like the installed app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdateTest.ShadowSignedArchives.class)
public class AppUpdateTest {
	/**
	 * Used both as the store password and as the key password for every key in the store.
	 */
	static final String PASS = "update-key";

	/**
	 * The platform's reading of a package file with GET_SIGNATURES: Robolectric parses the
	 * package itself but cannot collect its certificates (the platform's StrictJarFile is native),
	 * so this verifies the JAR signature of the file with the JDK, as the platform's v1 scheme
	 * does: every entry signed by the same signers, its digest matching, or no package at all.
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ShadowSignedArchives extends ShadowApplicationPackageManager {
		@Override
		@Implementation
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			// GET_SIGNATURES is masked out so the superclass only parses the package. If the
			// caller did not ask for signatures, that result is returned unchanged.
			PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
			if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0)
				return info;
			Certificate[] signers = signers(path);
			// A file with unsigned entries, mixed signers or a broken digest is reported as no
			// package at all.
			if (signers == null)
				return null;
			try {
				// Only the first certificate becomes the Signature. keytool's self-signed keys
				// give one certificate per signer, which is what setUp stores for the installed
				// app.
				info.signatures = new Signature[] { new Signature(signers[0].getEncoded()) };
			} catch (Exception e) {
				return null;
			}
			return info;
		}

		/**
		 * Returns the certificates shared by every signed entry, or null. The JarFile is opened
		 * with verify set to true, and the JDK fills in an entry's certificates only after its
		 * stream has been read to the end. A digest mismatch throws SecurityException while
		 * reading, which ends in null.
		 */
		static Certificate[] signers(String path) {
			try (JarFile jar = new JarFile(path, true)) {
				Certificate[] signers = null;
				byte[] buf = new byte[8192];
				for (JarEntry e : Collections.list(jar.entries())) {
					// Entries under META-INF/ hold the signature itself and are not signed, so
					// they are skipped.
					if (e.isDirectory() || e.getName().startsWith("META-INF/"))
						continue;
					try (InputStream in = jar.getInputStream(e)) {
						while (in.read(buf) != -1)
							;
					}
					// Arrays.equals compares order as well as content. For example, entries signed
					// by A and then by A,B return null.
					if (e.getCertificates() == null || signers != null && !Arrays.equals(signers, e.getCertificates()))
						return null;
					signers = e.getCertificates();
				}
				// Still null when the archive has no entry outside META-INF/ and outside
				// directories.
				return signers;
			} catch (IOException | SecurityException e) {
				return null;
			}
		}
	}

	File dir;

	@Before
	public void setUp() throws Exception {
		CloudTestUtil.returningUser();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each test gets a new directory, so keys.p12 and the package copies start empty every
		// time.
		dir = Files.createTempDirectory("gallatia-update").toFile();
		// The installed app is signed with the key "app".
		Certificate appKey = key("app");
		// Sets the signature of the installed package "com.gallatia.view" to the "app"
		// certificate. An offered package is installed only if its signer matches this.
		shadowOf(TestUtil.app().getPackageManager()).getInternalMutablePackageInfo("com.gallatia.view").signatures =
				new Signature[] { new Signature(appKey.getEncoded()) };
	}

	/** A new key pair in the test's key store; returns its certificate. */
	Certificate key(String alias) throws Exception {
		File store = new File(dir, "keys.p12");
		// The first call creates the store, and later calls add aliases to it. Reusing an alias
		// makes keytool fail, and run then throws. The keys are valid for 2 days.
		run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS, "-alias", alias,
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + alias);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, PASS.toCharArray());
		}
		return ks.getCertificate(alias);
	}

	/** The app's own package (aapt's output: its manifest and resources) signed with the key alias. */
	File apk(String name, String alias) throws Exception {
		File apk = new File(dir, name);
		// Files.copy without REPLACE_EXISTING throws if the file already exists, so each name can
		// be used once per test.
		Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
		// jarsigner signs the copy in place with the alias, which must already be in keys.p12.
		run("jarsigner", "-keystore", new File(dir, "keys.p12").getPath(), "-storepass", PASS, apk.getPath(), alias);
		return apk;
	}

	static void run(String tool, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		// The tools are taken from the running Java's home/bin, so the tests need a full JDK.
		cmd[0] = new File(System.getProperty("java.home"), "bin/" + tool).getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All of the output is read before waitFor, so a full pipe cannot stall the tool. Error
		// output is merged into it for the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new AssertionError(tool + " failed: " + out);
	}

	/** Confirms the update dialog of screen that offers verDesc. */
	static void acceptOffer(Activity screen, String verDesc) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		AlertDialog[] offer = new AlertDialog[1];
		TestUtil.waitFor("the update offer", 20, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				Context c = d.getContext();
				// A dialog's context may wrap the activity. Unwrapping stops when it reaches
				// screen or a context that is not a wrapper, so only dialogs shown by this screen
				// match.
				while (c != screen && c instanceof ContextWrapper)
					c = ((ContextWrapper) c).getBaseContext();
				// Only a showing AlertDialog whose message equals verDesc is taken. If several
				// match, the last one in the list wins.
				if (c == screen && d.isShowing() && d instanceof AlertDialog
						&& verDesc.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					offer[0] = (AlertDialog) d;
			}
			return offer[0] != null;
		});
		offer[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void statusTabOffersTheNewVersionAndInstallsIt() throws Exception {
		File apk = apk("gallatia-1.1.apk", "app");
		// The offer has version code 2 and name "1.1", and the package is signed with the
		// installed app's own key, so the screen should accept it.
		CloudStub.offerApk(2, "1.1", "Faster file copy", apk);
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, TestUtil.lanMain()).setup().get();

		acceptOffer(main, "Faster file copy");
		// Waits for up to 30 seconds for the activity the screen starts once the download ends.
		Intent install = started(main, 30);

		File downloaded = new File(Environment.getExternalStorageDirectory(), "gallatia-1.1.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(downloaded), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match the offered package byte for byte.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
		// The version check sent to the cloud carried code 1 in its params.
		assertEquals(1, CloudStub.requests("checkVersion").get(0).getJSONObject("params").getInt("code"));
	}

	@Test
	public void updateScreenRefusesAPackageSignedWithAnotherKey() throws Exception {
		// Creates the second key before apk signs with it. The installed package keeps the "app"
		// certificate from setUp.
		key("someone-else");
		CloudStub.offerApk(2, "1.1", "Faster file copy", apk("gallatia-1.1.apk", "someone-else"));
		UpdateActivity_ update = ToolsTab.open(UpdateActivity_.class, R.id.layout_tool_version);

		acceptOffer(update, "Faster file copy");
		// The download's failure toast appears once the signature check rejects the file.
		TestUtil.waitFor("the refusal", 30,
				() -> update.getString(R.string.update_download_error).equals(ShadowToast.getTextOfLatestToast()));
		// No installer was started.
		assertNull(shadowOf(update).getNextStartedActivity());
		ToolsTab.progressCloses(update);
	}
}
