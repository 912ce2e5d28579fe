package com.gallatia.router.services;

import android.app.Application;

/**
 * The application: on start it installs UnCeHandler as the default handler of uncaught
 * exceptions, which schedules MainActivity_ to start again after a crash.
 */
public class Myappliction extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new UnCeHandler(this));
	}
}
