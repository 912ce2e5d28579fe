/*
 * Background service that watches connectivity and polls a server for push messages. In onCreate
 * it registers a connectivity receiver and starts a thread. Every 60 s the thread sends the user
 * id or device id, posts a notification for each returned message, and signals the receiver's
 * main-looper handler to show a new-message badge. The thread loops on a running flag cleared in
 * onDestroy. The handler is only created by the first connectivity broadcast, and static fields
 * hold the manager, the URL and the ids.
 */
package com.gallatia.file.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.MainActivity;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeServiece extends Service {
	private PushMessageThread pushMessageThread;
	/**
	 * Read by the polling thread on each pass. Clearing it in onDestroy ends the loop only after
	 * the current 60 s sleep.
	 */
	private boolean running = true;
	/**
	 * Used as the PendingIntent request code. Nothing here changes it, so every notification's
	 * intent uses 0.
	 */
	private int id = 0;
	private static final String tag = "tag";
	public static NotificationManager mNotificationManager = null;
	public static String messageUrl = "";
	public static String userId = "";
	public static String uuId = "";
	/**
	 * Null until mReceiver gets a broadcast. The polling thread checks it before signalling.
	 */
	Handler handler =null;
	KIServerServices kiServer = new KIServerServicesImpl();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		System.out.println("oncreate()");
		pushMessageThread = new PushMessageThread();
		pushMessageThread.start();
	}

	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(mReceiver);
		running = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 
	 * @param id
	 *            唯一标识
	 * @param title
	 *            消息标题
	 * @param content
	 *            消息内容
	 * @param date
	 *            消息日期
	 */
	public void MessageTongZhi(int id, String title, String content, String date) {
		// 创建管理器
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getApplicationContext());
		mBuilder.setContentTitle(title).setContentText(content).setContentInfo(date)
				.setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))
				.setTicker(getResources().getString(R.string.main_click)).setWhen(System.currentTimeMillis()) // 状态栏显示通知的时间
				.setAutoCancel(true) // 点击通知后自动取消
				.setOngoing(false) // 常驻型通知，一般是音乐播发器那种通知，就只有点击的时候才去掉
				.setDefaults(Notification.DEFAULT_ALL)// 设置使用系统默认的声音、默认LED灯、默认震动
				.setSmallIcon(R.drawable.logo_s2);// 设置通知小ICON

		// The notification id is the message's pushId, so a repeated pushId replaces its earlier
		// notification instead of adding one.
		mNotificationManager.notify(id, mBuilder.build());
	}

	@SuppressWarnings("deprecation")
	public PendingIntent getDefalutIntent(int flags) {
		// 单击通知，跳转到某一activity
		Intent intent = new Intent(this, MainActivity_.class);
		// Every notification's tap opens MainActivity_ with extra flag=ok.
		intent.putExtra("flag", "ok");
		return PendingIntent.getActivity(this, id,
				intent, flags);
	}

	/**
	 * 取消所有消息
	 */
	public static void cancel() {
		// The manager is set only inside MessageTongZhi, so before any message this does nothing.
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new handler on the main looper is created on every broadcast and replaces the
			// shared field. Message what 1 from the polling thread then updates MainActivity's
			// static badge view on the UI thread.
			handler = new Handler(getApplicationContext().getMainLooper()){

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						MainActivity.main_tab_new_tv.setVisibility(View.VISIBLE);
						MainActivity.newMessageNum = 1;
						break;
					default:
						break;
					}
				}
				
			};
			System.out.println("进入service");
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo;
			NetworkInfo wifiNetInfo;
			mobNetInfo = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			wifiNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Same connectivity decision as ConnectionChangeReceiver: offline pauses all file
			// tasks, Wi-Fi triggers router init, and mobile data only shows a toast.
			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
				NetworkUtils.toast(context, R.string.wangluo_duankai,
						Toast.LENGTH_SHORT);
				KIFileTaskManager.pauseAll();
			} else {
				if (wifiNetInfo.isConnected()) {
					NetworkUtils.toast(context, R.string.wangluo_wifi,
							Toast.LENGTH_SHORT);
					KIRouterService.init();
				} else if (mobNetInfo.isConnected()) {
					NetworkUtils.toast(context, R.string.wangluo_phone,
							Toast.LENGTH_SHORT);
				}
			}

		}
	};
	private class PushMessageThread extends Thread {
		@Override
		public void run() {
			while (running) {
				
				// A non-empty router user id is sent with an empty uuId. Otherwise the device id
				// is sent, and userId keeps its last value, which starts as "".
				if(KIRouterService.getUserId()!=null&&!KIRouterService.getUserId().equals("")){
					userId = KIRouterService.getUserId();
					uuId = "";
				}else{
					TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE );
					uuId = TelephonyMgr.getDeviceId(); 
					
				}
				// The positional arguments are passed in the same form on every 60 s poll.
				JSONObject jo = kiServer.pushMsgFront(1, "zh", userId, KIRouterService.getSysId(), uuId, 1);
				System.out.println("jo==>"+jo);
				// Only a response containing "result" leads to notifications, and only one with
				// messages in msgArr to the badge update.
				if(null!=jo&&jo.has("result")){
					// Taken with opt* outside the try, so a JSONException while reading fields
					// below does not prevent the badge signal.
					JSONArray msgArr = jo.optJSONObject("result") == null ? null : jo.optJSONObject("result").optJSONArray("msgArr");
					try {
						JSONObject jo_result = jo.getJSONObject("result");
						// If "url" is missing, getString throws and no message in this batch is
						// shown; the badge is still signalled when msgArr holds messages.
						messageUrl = jo_result.getString("url");
						if(jo_result.has("msgArr")){
							JSONArray jss = jo_result.getJSONArray("msgArr");
							if(jss.length()>0){
								for(int i =0;i<jss.length();i++){
									JSONObject jo_msg = jss.getJSONObject(i);
									String title = jo_msg.getString("title");
									// A missing title, pushId or pushTime throws and skips the
									// rest of the messages in this batch.
									int pushId = jo_msg.getInt("pushId");
									String pushTime = jo_msg.getString("pushTime");
									MessageTongZhi(pushId,title,"点击查看信息详情",pushTime);      
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
					// Waits one extra second, once, for a broadcast to create the handler. If it
					// is still null, this batch's badge signal is dropped.
					if(handler==null){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 接收器可能尚未创建 handler
					if(handler!=null&&msgArr!=null&&msgArr.length()>0){
						Message message = handler.obtainMessage(1);
						handler.sendMessage(message);
					}
				}
				try {
					// Poll interval is 60 s. It also runs after a null or result-less response.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
