/*
 * Checks that the application class is Myappliction with UnCeHandler as the default
 * uncaught-exception handler. It then crashes a fresh thread and checks two results, as
 * Robolectric's shadows record them. One is an alarm whose PendingIntent starts MainActivity_ at a
 * later time. The other is the process being killed.
 */
package com.gallatia.router.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.gallatia.TestUtil;
import com.gallatia.view.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;

/** Job 36: the application's crash handler schedules the main screen again after a crash and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class UnCeHandlerTest {

	@Test
	public void aCrashSchedulesTheMainScreenAgain() throws Exception {
		assertTrue(TestUtil.app() instanceof Myappliction);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnCeHandler);

		// Taken before the crash, so a trigger time strictly after it shows the restart is set for
		// later, not now.
		long crashed = System.currentTimeMillis();
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash");
			}
		}, "crashing");
		crashing.start();
		// The handler runs on the crashing thread; join is bounded at 20000 ms so a handler that
		// never returns cannot hang the test.
		crashing.join(20000);

		AlarmManager alarms = (AlarmManager) TestUtil.app().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(restart);
		assertTrue(restart.triggerAtTime > crashed);
		ShadowPendingIntent pending = shadowOf(restart.operation);
		assertTrue(pending.isActivity());
		assertEquals(MainActivity_.class.getName(), pending.getSavedIntent().getComponent().getClassName());
		// ShadowProcess records the kill rather than ending the test's JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
