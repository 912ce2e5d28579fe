/*
 * Catches uncaught exceptions and restarts the app. The Myappliction passed in supplies the
 * context for the restart alarm. Whatever default handler existed when the object was built is
 * kept, and it only gets a null throwable, because handleException treats every non-null throwable
 * as handled.
 */
package com.gallatia.router.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.gallatia.view.MainActivity_;

/**
 * Crash handler: except when the throwable is null, it keeps the process from the default handler,
 * schedules MainActivity_ to start again and ends the process.
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CatchExcep";
	Myappliction application;
	public UnCeHandler(Myappliction application){
	this.application=application;	
	}
	//这是最关键的函数，当程序中有未被捕获的异常，系统将会自动调用uncaughtException方法
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for null, so the saved default handler runs only
		// then.
		if (!handleException(ex) && mDefaultHandler != null) {
			//如果我自己没处理就交给系统处理
			mDefaultHandler.uncaughtException(thread, ex); 
		} else {	
			
			try {
				// Waits two seconds before the alarm is set and the process is killed.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.i("file", "error : ", e);
			}

			Intent intent = new Intent(application
					.getApplicationContext(), MainActivity_.class);
			PendingIntent restartIntent = PendingIntent.getActivity(
					application.getApplicationContext(), 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			AlarmManager mgr = (AlarmManager) application
					.getSystemService(Context.ALARM_SERVICE);
			// The alarm fires one second from now in wall-clock time and starts MainActivity_ in a
			// new task, so the app comes back after the process dies.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
					restartIntent); //重启应用
			android.os.Process.killProcess(android.os.Process.myPid());
			
		}
	}
	
	/**
	 * Set in the instance initializer, which runs before the constructor body. It holds the
	 * default handler in place when this object was made, not this handler.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	
	{
		//获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * 自定义错误处理.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return false;
		} else {
   		     // Starts a thread that prepares a Looper and then blocks in Looper.loop. Every
   		     // non-null throwable is reported as handled.
   		     new Thread() {
      		   public void run() {
      			Looper.prepare();
      			Looper.loop();
      			
      		}
      			}.start();
      			return true;
		}
	}
}
