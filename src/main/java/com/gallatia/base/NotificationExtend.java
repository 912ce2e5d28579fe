/*
 * Shows and cancels one status-bar notification that reopens the app's launcher activity. The
 * constructor stores the given Activity in a static field, and both the static showNotification
 * and the instance cancelNotification read it, so an instance must be created first. Both methods
 * use notification id 0, so a new notification replaces the old one and cancel removes it.
 */
package com.gallatia.base;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import com.gallatia.view.R;

public class NotificationExtend {
	/**
	 * Static, so the most recently constructed instance sets the Activity for every caller; it is
	 * null until the constructor runs.
	 */
	private static Activity context;
	public NotificationExtend(Activity ac){
		context = ac;
	}
	public static void showNotification(){
		NotificationManager nm = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo_notion, 
				context.getResources().getString(R.string.app_name), 
				System.currentTimeMillis());
		// The ongoing, auto-cancel and show-lights flags are OR-ed in one at a time so that no
		// earlier bit is cleared.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;    
		notification.ledOnMS =5000; //闪光时间，毫秒  
		
		CharSequence contentTitle = context.getResources().getString(R.string.app_name); 
		CharSequence contentText = context.getResources().getString(R.string.houtai);
		// The target is the stored Activity's own class, with the MAIN action and LAUNCHER
		// category, so tapping brings the app up the way the launcher icon would.
		Intent notificationIntent = new Intent(context, context.getClass());
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		PendingIntent contentItent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentItent);
		// Id 0 must match the id passed to cancel in cancelNotification.
		nm.notify(0, notification);
	}
	
	public void cancelNotification(){
		NotificationManager nm = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		nm.cancel(0);
	}
}
