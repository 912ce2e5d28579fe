package com.gallatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.RouterStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowDialog;

/** What the cloud jobs' tests share (beside TestUtil). */
public class CloudTestUtil {

	/**
	 * The stand-ins as they start (a cloud that knows nothing yet, the router as it leaves the
	 * factory), Wi-Fi, and the guide seen on an earlier start.
	 */
	public static void returningUser() throws Exception {
		TestUtil.lan();
		CloudStub.reset();
		RouterStub.reset();
		TestUtil.app().getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
				.putString("guide_activity", "false").commit();
	}

	/**
	 * A returning user of the cloud account mobile (password abc12345): the account exists, with
	 * the router bound to it, and the phone remembers it, as after an earlier login; returns its
	 * userId.
	 */
	public static String cloudAccount(String mobile) {
		String userId = CloudStub.addUser(mobile, "abc12345");
		bindRouter(userId);
		TestUtil.app().getSharedPreferences("Person", Context.MODE_PRIVATE).edit()
				.putString("person_name", mobile).putString("person_password", "abc12345").commit();
		return userId;
	}

	/** The router stand-in bound to the account userId, as the router and the cloud both keep it. */
	public static void bindRouter(String userId) {
		RouterStub.State router = RouterStub.state();
		router.boundUser = userId;
		CloudStub.bindRouter(userId, router.sysId, router.name, true);
	}

	/** The next activity that activity starts, waiting up to seconds for it. */
	public static Intent started(final Activity activity, int seconds) throws Exception {
		final Intent[] next = new Intent[1];
		TestUtil.waitFor(activity.getClass().getSimpleName() + " to start an activity", seconds,
				() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The shown AlertDialog whose message is message, or null. */
	public static AlertDialog alert(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		}
		return null;
	}

	public static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/** A PNG image of the given size. */
	public static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
