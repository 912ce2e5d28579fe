/*
 * Splash screen that shows a fading advertisement, logs in to a router over the LAN and to a cloud
 * account, then opens the main screen or the login screen. onCreate picks cached ad images or
 * bundled ones, stores any share id from a launch link, and calls addListener, which starts the
 * logins through init. The login threads post codes 7 and 8 to handler and write the shared
 * session fields and the success flag. On a returning visit a one-second countdown calls jiazai
 * when it runs out, or after the ad page returns, and jiazai routes by whatever success holds at
 * that moment.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开机启动页
 */
public class SplashActivity extends BaseActivity {
	// 设置启动停留时间
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Holds the saved "login" account; init and login_lan read its "password" and "yonghuming"
	 * entries.
	 */
	SharedPreferences share;
	SharedPreferences person;
	/**
	 * Set in onCreate, so the static SharePre helpers below only work once an instance has been
	 * created; until then only SharePreGetInt guards against null.
	 */
	public static SharedPreferences sess;
	private Timer timer;

	/**
	 * Set by whichever login succeeds: true after the cloud login, false after the LAN login; also
	 * mirrored into sess under "isRemote".
	 */
	boolean isRemote = false;
	String sessionid;
	String r_session;

	String userId;
	String host;
	KIServerServices kiServer = new KIServerServicesImpl();
	public static final int ANIMATION_TIME = 3000; // 动画时间
	AlphaAnimation aa;
	Context context;
	ImageView im_splash;
	ImageView im_splash2;
	TextView tv_splash;
	Uri uri = null;
	TextView tv_guanggao_time;
	SharedPreferences sp;
	/**
	 * Stays empty unless a launch link carries a parsable shareIds array.
	 */
	String shareId = "";
	private int requestCode = 0;
	public static boolean tzl = false;
	SharedPreferences share_down;
	boolean success = false;
	/**
	 * Countdown value shown as seconds; the timer task decrements it after each message it posts.
	 */
	int jishi;
	boolean tiyan = true;

	public static void SharePreSaveBoolean(String key, boolean str) {
		sess.edit().putBoolean(key, str).commit();
	}

	public static boolean SharePreGetBoolean(String key, boolean str) {
		return sess.getBoolean(key, str);
	}

	public static void SharePreSaveString(String key, String str) {
		sess.edit().putString(key, str).commit();
	}

	public static String SharePreGetString(String key, String str) {
		return sess.getString(key, str);
	}

	public static void SharePreSavInt(String key, int str) {
		sess.edit().putInt(key, str).commit();
	}

	/**
	 * Unlike the other getters, falls back to 0 instead of the given default when sess has not
	 * been set yet.
	 */
	public static int SharePreGetInt(String key, int str) {
		int back=0;
		if(sess!=null){
			back=sess.getInt(key, str);
		}else{
			back=0;
		}
		return back;
	}

	/**
	 * The ad image fades from 0.1 to full opacity over ANIMATION_TIME (3000 ms); both ad files
	 * live in the external cache dir as ad.jpg and adbg.jpg.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		context = this;
		tzl = true;
		previewTempFile = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + "ad" + ".jpg");
		fileSdcardBgPath = new File(context.getExternalCacheDir().getAbsolutePath() + "/adbg" + ".jpg");
		share = getSharedPreferences("login", MODE_PRIVATE);
		sess = getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		tiyan=sess.getBoolean("tiyan", true);
		sp = getSharedPreferences("session", Context.MODE_PRIVATE);
		person = getSharedPreferences("Person", MODE_PRIVATE);
		share_down = getSharedPreferences("share_down", Context.MODE_PRIVATE);
		im_splash2 = (ImageView) findViewById(R.id.im_splash2);
		im_splash = (ImageView) findViewById(R.id.im_splash);
		tv_splash = (TextView) findViewById(R.id.tv_splash);
		tv_splash.setHeight(NetworkUtils.px2dip(context, 540));
		aa = new AlphaAnimation(0.1f, 1.0f);
		aa.setDuration(ANIMATION_TIME);
		// 没有广告或广告图片不存在时使用本地图片
		if (KIRouterService.getAdId() != 0 && previewTempFile.exists() && fileSdcardBgPath.exists()) {
			// Reached only when an ad id is set and both cached files exist; getLoacalBitmap
			// returns null if a file cannot be opened.
			Bitmap bitmap = getLoacalBitmap(previewTempFile);
			Drawable drawable = new BitmapDrawable(bitmap);
			im_splash.setImageDrawable(drawable);
			im_splash.startAnimation(aa);

			Bitmap bgBitmap = getLoacalBitmap(fileSdcardBgPath);
			Drawable bgDrawable = new BitmapDrawable(bgBitmap);
			im_splash2.setImageDrawable(bgDrawable);
		} else {
			im_splash.setImageDrawable(context.getResources().getDrawable(R.drawable.guanggao1));
			im_splash.startAnimation(aa);
			im_splash2.setImageDrawable(context.getResources().getDrawable(R.drawable.guanggao2));
		}
		tv_guanggao_time = (TextView) findViewById(R.id.tv_guanggao_time);
		// 解析启动 Intent 传入的数据
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		uri = intent.getData();
		System.out.println("scheme:" + scheme);
		// A deep link's "params" query value is read as JSON of the form
		// {"shareIds":[{"shareId":...}]}.
		if (uri != null) {
			String host = uri.getHost();
			String dataString = intent.getDataString();
			String id = uri.getQueryParameter("params");
			String path = uri.getPath();
			String path1 = uri.getEncodedPath();
			String queryString = uri.getQuery();
			try {
				// a link without params has no share ids: the JSONException below, as for bad ones
				JSONObject shareparams = new JSONObject(id == null ? "{}" : id);
				JSONArray share_jar = shareparams.getJSONArray("shareIds");
				 JSONObject shareID = new JSONObject();
				 // Each pass overwrites shareId, so only the last entry survives: for
				 // [{"shareId":"a"},{"shareId":"b"}] the result is "b".
				 for (int i = 0; i < share_jar.length(); i++) {
					  shareID = share_jar.getJSONObject(i);
					 shareId = shareID.getString("shareId");
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			System.out.println("host:" + host);
			System.out.println("dataString:" + dataString);
			System.out.println("id:" + id);
			System.out.println("path:" + path);
			System.out.println("path1:" + path1);
			System.out.println("queryString:" + queryString);
			// Marked for any launch link, even when parsing failed and shareId is still empty.
			share_down.edit().putBoolean("down", true).commit();
			share_down.edit().putString("shareId", shareId).commit();

		}
		addListener();
	}

	/**
	 * Both login paths run on background threads, so init returns at once and the outcome arrives
	 * later through success and handler.
	 */
	private void init() {

		// Results 0 and -1 from isNetworkAvailable2 are both treated as no network; no login is
		// started and success stays false.
		if (NetworkUtils.isNetworkAvailable2(context) == 0 || NetworkUtils.isNetworkAvailable2(context) == -1) {
			NetworkUtils.toast(this, R.string.toast_data_error, Toast.LENGTH_SHORT);
			success = false;
		} else {
			if (share.contains("password")) {
				// An account named GALLATIA (any case) signs in to the router only, and the
				// router's automatic net check is switched off first.
				if (share.getString("yonghuming", "").toUpperCase().equals("GALLATIA")) {
					KIRouterService.setAutoCheckNetOff();
					login_lan();
				} else {
					// Looper.prepare gives this thread a message queue before login_wan runs;
					// Looper.loop then keeps the thread serving it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Looper.prepare();
							login_wan();
							Looper.loop();
						}
					}).start();
					// The LAN login runs in parallel with the cloud login, and both write success
					// and the session fields.
					login_lan();
				}
			} else {
				if (person.contains("person_name")) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							Looper.prepare();
							login_wan();
							Looper.loop();
						}
					}).start();
					login_lan();
				} else {
					// Without a saved password or person name only the LAN is tried, which itself
					// falls back to login_wan when no router is found.
					login_lan();
				}
			}

		}
	}

	/**
	 * init runs first so the logins are under way while the countdown or the first-run delay
	 * elapses.
	 */
	private void addListener() {
		init();
		// On a first visit the login screen opens after SPLASH_DISPLAY_LENGHT (2000 ms) and jiazai
		// is never reached from here.
		if(LoginActivity.isFirstEnter(this, getClass().getName())){
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
				}
			}, SPLASH_DISPLAY_LENGHT);
		}else{
			jishi = 5;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Posts the current value, then decrements: 5 at 0 s, 4 at 1 s, down to 0 at 5
					// s and -1 at 6 s, which ends the countdown.
					shandler.sendEmptyMessage(jishi--);
				}
			}, 0, 1000);

			im_splash.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.writeLogInfo(context, tiyan, 0);
					// The click does nothing unless an ad link is set and the ad image file
					// exists; otherwise the countdown keeps running.
					if ((!KIRouterService.getAdLink().equals("")) && previewTempFile.exists()) {
						timer.cancel();
						tv_guanggao_time.setVisibility(View.INVISIBLE);
						Intent it = new Intent(context, GuangGaoActivity_.class);
						it.putExtra("adLink", KIRouterService.getAdLink());
						it.putExtra("adTitle", KIRouterService.getAdTitle());
						// Stopping the timer hands control to onActivityResult, which calls jiazai
						// when the ad page returns.
						startActivityForResult(it, requestCode);
					}
				}
			});
			// Same as the image click, but for the background ad's link, title and file.
			tv_splash.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.writeLogInfo(context, tiyan, 0);
					if ((!KIRouterService.getAdBgLink().equals("")) && fileSdcardBgPath.exists()) {
						timer.cancel();
						tv_guanggao_time.setVisibility(View.INVISIBLE);
						Intent it = new Intent(context, GuangGaoActivity_.class);
						it.putExtra("adLink", KIRouterService.getAdBgLink());
						it.putExtra("adTitle", KIRouterService.getAdBgTitle());
						startActivityForResult(it, requestCode);
					}
				}
			});
		}

		// 添加动画播放监听
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) { // 动画开始时，打印一句日志
				System.out.println("动画开始...");

			}

			@Override
			public void onAnimationRepeat(Animation animation) { // 动画重复播放时，打印一句日志
				System.out.println("动画重复...");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}
	private Handler shandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 is the message posted after 0, so the screen leaves about six seconds after the
			// countdown starts.
			if (msg.what == -1) {
				timer.cancel();
				tv_guanggao_time.setVisibility(View.INVISIBLE);
				jiazai();

			} else {
				tv_guanggao_time.setText(msg.what + "s");
			}
		}
	};

	/**
	 * Returns true only when the cloud answered with a "result" object whose fields parsed; the
	 * failure paths also tell handler what to do next.
	 */
	public boolean login_wan() {
		boolean hr = false;
		String userName = "";
		String passwd = "";
		userName = person.getString("person_name", "");
		passwd = person.getString("person_password", "");
		// With no saved cloud credentials nothing is sent and no message is posted.
		if (userName.equals("") || passwd.equals("")) {
			return false;
		} else {
			JSONObject result = kiServer.login(userName, passwd);
			// No response posts 8, which tries the LAN again.
			if (result == null) {
				Message msg = handler.obtainMessage(8);
				handler.sendMessage(msg);
			} else {
				// A response without "result" is a rejected login and posts 7, which opens the
				// login screen.
				if (result.has("result")) {
					try {
						JSONObject jn = result.getJSONObject("result");
						userId = jn.getString("userId");
						sessionid = jn.getString("sessionid");
						sess.edit().putString("userId", userId).commit();
						sess.edit().putString("sessionid", sessionid).commit();
						sess.edit().putBoolean("isRemote", true).commit();
						isRemote = true;
						success = true;
						hr = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Message msg = handler.obtainMessage(7);
					handler.sendMessage(msg);
				}
				// If parsing "result" threw, isRemote keeps its earlier value, which is false
				// unless a previous login set it.
				return isRemote;
			}
		}
		return hr;
	}

	/**
	 * Work runs on a new thread; results reach the UI only through success, the session fields and
	 * handler.
	 */
	private void login_lan() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				RouterServiceImpl rs = new RouterServiceImpl();

				List<Device> devList = rs.discoverDevices(null, null);
				if (devList != null && devList.size() > 0) {
					// Only the first discovered router is used.
					Device dev = devList.get(0);
					host = dev.getAddr().getHostAddress();
					// The router is addressed over plain HTTP on port 80 at its gallatia.cgi
					// endpoint.
					rs.setNetService(new RouterNetServiceHttpImpl("http://" + host + ":80/gallatia.cgi"));
					// the saved gallatia user's own password; a cloud user tries the factory one
					JSONObject resp = rs.router_login("gallatia", share.getString("yonghuming", "").toUpperCase()
							.equals("GALLATIA") ? share.getString("password", "gallatia") : "gallatia");
					// A null response leaves success false but posts nothing, so the countdown
					// decides the next screen.
					if (resp == null) {
						success = false;
					} else {
						try {
							// Any non-null "error" rejects the login and posts 7; a response
							// without an "error" key throws and ends in the catch with success
							// unchanged.
							if (resp.get("error") != JSONObject.NULL) {
								int error = resp.getInt("error");
								Message message = handler.obtainMessage(7);
								handler.sendMessage(message);
								return;
							}
							JSONObject result = (JSONObject) resp.get("result");
							r_session = result.getString("r_session");
							if (r_session == null) {
								success = false;
							} else {
								isRemote = false;
								sess.edit().putBoolean("isRemote", false).commit();
								success = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// No router found, so the cloud login is tried on this same thread instead.
					if (!login_wan()) {
						success = false;
					}
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread, so both login threads use it to reach the UI and start the next
	 * screen.
	 */
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) { // 当得到响应的时候处理UI界面的更改，因为该方法在主线程中所以不能进行阻塞操作
			switch (msg.what) {
			// Codes 3 and 4 open the main screen with the host and both sessions.
			case 3:
				String str = msg.obj.toString();
				Intent it = new Intent(SplashActivity.this, MainActivity_.class);
				it.putExtra("host", host);
				it.putExtra("r_session", r_session);
				it.putExtra("userId", userId);
				it.putExtra("sessionid", sessionid);
				startActivity(it);
				finish();
				break;
			case 8:
				// the LAN is tried again only while this screen still decides: login_lan falls
				// back to login_wan, which sends 8 again when the cloud does not answer
				if (!isFinishing()) {
					login_lan();
				}
				break;
			// A rejected login, from router or cloud, opens the login screen with "first_notlan"
			// set.
			case 7:
				Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
				mainIntent.putExtra("first_notlan", true);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
				break;
			case 4:
				String s = msg.obj.toString();
				Intent it_wan = new Intent(SplashActivity.this, MainActivity_.class);
				it_wan.putExtra("host", host);
				it_wan.putExtra("r_session", r_session);
				it_wan.putExtra("userId", userId);
				it_wan.putExtra("sessionid", sessionid);
				startActivity(it_wan);
				finish();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Both are assigned in onCreate before anything reads them.
	 */
	private File previewTempFile = null;
	private File fileSdcardBgPath = null;

	/**
	 * Called when the countdown ends or an ad page returns; routes to the main screen with the
	 * collected session values if any login has set success, otherwise to the login screen.
	 */
	private void jiazai() {
		if (success == true) {
			Log.writeLogInfo(context, tiyan, 0);
			Intent it = new Intent(SplashActivity.this, MainActivity_.class);
			it.putExtra("host", host);
			it.putExtra("r_session", r_session);
			it.putExtra("userId", userId);
			it.putExtra("sessionid", sessionid);
			startActivity(it);
			finish();
		} else {
			Log.writeLogInfo(context, tiyan, 1);
			Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
			mainIntent.putExtra("first_notlan", true);
			SplashActivity.this.startActivity(mainIntent);
			SplashActivity.this.finish();
			SplashActivity.this.finish();
		}
	}

	/**
	 * Returns null when the file cannot be opened; BitmapFactory.decodeStream also returns null
	 * for data it cannot decode.
	 */
	public static Bitmap getLoacalBitmap(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			return BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Every return from an ad page, whatever its result, continues straight to jiazai since the
	 * countdown was cancelled on the click.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		jiazai();
	}
}
