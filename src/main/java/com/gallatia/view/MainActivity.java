/*
 * Hosts the app's bottom tab bar and swaps five fragments in the content frame, and acts as the
 * callback target for the file list, status and person fragments through showMessage. onCreate
 * stores the login extras in the "lan_session" preferences and offers any pending shared-file
 * download recorded in "share_down". It also registers a close-system-dialogs receiver, starts the
 * log-upload and ad-fetch tasks and starts the network-change service, and the @AfterViews hook
 * then shows the first tab. The static sess, tiyan, main_tab_new_tv and newMessageNum let other
 * classes reach state through this class, so sess works only after onCreate has run. Background
 * threads report back through shandler on the main thread, and the back key leads to exit through
 * a two-press window or a confirmation dialog.
 */
package com.gallatia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.FileProgressAdapter;
import com.gallatia.base.NotificationExtend;
import com.gallatia.file.service.NetworkChangeServiece;
import com.gallatia.sdk.service.PlayFileService;
import com.gallatia.fragment.FileListFragment;
import com.gallatia.fragment.GongjuFragment_;
import com.gallatia.fragment.LuyouFragment_;
import com.gallatia.fragment.PersonFragment;
import com.gallatia.fragment.PersonFragment_;
import com.gallatia.fragment.ZhuangtaiFragment;
import com.gallatia.fragment.ZhuangtaiFragment_;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.router.services.RouterService;
import com.gallatia.sdk.KIFileItem;
import com.gallatia.sdk.KIRemoteFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.utils.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主界面项
 */
@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_main)
public class MainActivity extends FragmentActivity implements
		FileListFragment.MyListener,ZhuangtaiFragment.MyZtListener,PersonFragment.InfoClickListener
{

	/**
	 * Starts out holding a view id, while layoutClick stores a tab index from 0 to 4 here, so the
	 * field holds two kinds of value.
	 */
	private int checkedId = R.id.luyou_layout;
	// 定义界面的蓝色颜色值
	private int blue = 0xFF0AB2FB;
	/**
	 * Grey ARGB colour for unselected tab labels, paired with blue for the selected one;
	 * clearChioce applies it to all five labels.
	 */
	private int whirt = 0xFF99A5AD;
	FragmentManager fManager;
	FragmentTransaction transaction;
	/**
	 * Fragment references stay null until their tab is first chosen; hideFragments relies on null
	 * meaning "never added".
	 */
	private FileListFragment wenjian;
	private LuyouFragment_ luyou;
	private ZhuangtaiFragment_ zt;
	private GongjuFragment_ gj;
	private PersonFragment_ person;
	Context context;
	String host;
	@ViewById(R.id.zhuangtai_image)
	ImageView zhuangtai_image;
	@ViewById(R.id.zhuangtai_text)
	TextView zhuangtai_text;
	@ViewById(R.id.luyou_image)
	ImageView luyou_image;
	@ViewById(R.id.luyou_text)
	TextView luyou_text;
	@ViewById(R.id.wenjian_image)
	ImageView wenjian_image;
	@ViewById(R.id.wenjian_text)
	TextView wenjian_text;
	@ViewById(R.id.gj_image)
	ImageView gj_image;
	@ViewById(R.id.gj_text)
	TextView gj_text;
	@ViewById(R.id.person_image)
	ImageView person_image;
	@ViewById(R.id.person_text)
	TextView person_text;
	@ViewById(R.id.zhuangtai_layout)
	RelativeLayout zhuangtai_layout;
	@ViewById(R.id.luyou_layout)
	RelativeLayout luyou_layout;
	@ViewById(R.id.wenjian_layout)
	RelativeLayout wenjian_layout;
	@ViewById(R.id.gj_layout)
	RelativeLayout gj_layout;
	@ViewById(R.id.person_layout)
	RelativeLayout person_layout;
	@ViewById(R.id.content)
	FrameLayout content;
	@ViewById(R.id.ll_caidan)
	LinearLayout ll_caidan;
	@ViewById(R.id.main_tab_new_tv)
	public static TextView main_tab_new_tv;
	/**
	 * Assigned in onCreate; the two static helpers below use it and throw a NullPointerException
	 * if no MainActivity has been created yet.
	 */
	static SharedPreferences sess;
	// 控制是否为体验模式
	public static boolean tiyan = true;
	String userId = "";
	boolean share = false;
	private NetworkChangeServiece networkChangeServiece;
	AlertDialog.Builder builder;
	NotificationExtend notification;
	KIServerServices kiServer = new KIServerServicesImpl();
	String sysId_share;
	String userId_share;
	String sessionid;
	String path_share;
	String name_share;
	int taskid_share;
	String shareId = "";
	int width = 0;
	int height = 0;
	private File fileSdcardAdPath = null;
	private File fileSdcardBgPath = null;
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private DownLoaderAsyncTask downLoaderAsyncTask;
	private DownLoaderAdAsyncTask downloadAdAsyncTask;
	int adId = 0;
	String adLink = "";
	String adImgUrl = "";
	String adBgImgUrl = "";
	String adBgLink = "";
	String adContent = "";
	String adTitle = "";
	String adBgTitle = "";

	public static int newMessageNum = 0;
	/**
	 * commit() writes synchronously, so the value is on disk before this returns, on the caller's
	 * thread.
	 */
	public static void SharePreSaveBoolean(String key,boolean value){
		sess.edit().putBoolean(key, value).commit();
	}
	public static boolean SharePreGetBoolean(String key,boolean defaultStr){
       return sess.getBoolean(key, defaultStr);
   }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // These two cache files must exist as paths before tongzhi starts the ad task, whose
        // download thread writes the images into them.
        fileSdcardAdPath = new File(context.getExternalCacheDir().getAbsolutePath()+"/ad.jpg");
        fileSdcardBgPath = new File(context.getExternalCacheDir().getAbsolutePath()+"/adbg.jpg");
		fManager = getSupportFragmentManager();
		sess = getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		sp = getSharedPreferences("last_num", Context.MODE_PRIVATE);
		share_down = getSharedPreferences("share_down",Context.MODE_PRIVATE);
		// 获取当前界面是否为体验模式
		tiyan = sess.getBoolean("tiyan", true);
		KIRouterService.setTiyanSw(tiyan);
		// 得到加载登录页面的信息
		Intent it = getIntent();
		host = it.getStringExtra("host");
		// The session id is stored only when the extra is present, so a launch without it keeps
		// the previously saved value.
		if (it.getStringExtra("r_session") != null)
		{
			lan_sessiondId = it.getStringExtra("r_session");
			sess.edit().putString("r_session", lan_sessiondId).commit();
		}
		userId = it.getStringExtra("userId");
		sessionid = it.getStringExtra("sessionid");
		// 保存相关信息: a login passes all three (null where it has none); a launch without
		// them (a notification, a backup folder) keeps the stored ones
		if (it.hasExtra("host"))
		{
			sess.edit().putString("host", host).commit();
			sess.edit().putString("userId", userId).commit();
			sess.edit().putString("sessionid", sessionid).commit();
		}
		// The "down" flag is set outside this class; when true, the user is asked once. Cancel
		// clears the whole preference file, so the stored shareId goes too.
		if (share_down.getBoolean("down", false))
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("是否下载分享的文件？");
			dialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							System.out.println("取消");
							share_down.edit().clear().commit();
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									System.out.println("确定");
									// asked once: the flag goes, the shareId stays for share_download
									share_down.edit().putBoolean("down", false).commit();
									share_download();
									dialog.dismiss();
								}
							}).create().show();
		}
		// The receiver reads the reason of each close-system-dialogs broadcast but takes no action
		// for either reason.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		// Starts the log upload and the ad fetch, then the network-change service.
		tongzhi();
		Intent i = new Intent(context,NetworkChangeServiece.class);
		startService(i);

	}

	/**
	 * Maps each tab layout to its index for setChioceItem and records that index in checkedId.
	 */
	@Click({ R.id.zhuangtai_layout, R.id.luyou_layout, R.id.wenjian_layout,
			R.id.gj_layout, R.id.person_layout })
	void layoutClick(View v)
	{
		switch (v.getId())
		{
		case R.id.zhuangtai_layout:
			setChioceItem(0);
			checkedId = 0;
			break;
		case R.id.luyou_layout:
			setChioceItem(1);
			checkedId = 1;
			break;
		case R.id.wenjian_layout:
			setChioceItem(2);
			checkedId = 2;
			break;
		case R.id.gj_layout:
			setChioceItem(3);
			checkedId = 3;
			break;
		case R.id.person_layout:
			setChioceItem(4);
			checkedId = 4;
			break;
		}
	}

	/** 设置当前点击item的动作 */
	public void setChioceItem(int index)
	{
		// A fresh transaction per call: every tab is reset and every added fragment hidden first,
		// then only the chosen one is added or shown, and a single commit applies it all.
		transaction = fManager.beginTransaction();
		clearChioce();
		hideFragments(transaction);
		switch (index)
		{
		/** 状态 */
		case 0:
			zhuangtai_image.setImageResource(R.drawable.zt_img);
			zhuangtai_text.setTextColor(blue);
			// The status and file fragments are created once and reused with show(); the route,
			// tool and person tabs add a new instance each time they are chosen, and the field
			// keeps only the latest one.
			if (zt == null)
			{
				zt = new ZhuangtaiFragment_();
				transaction.add(R.id.content, zt);
			}
			else
			{
				transaction.show(zt);
			}
			Log.writeLogInfo(context, tiyan, 0);
			break;
		/** 路由 */
		case 1:
			luyou_image.setImageResource(R.drawable.lu_2);
			luyou_text.setTextColor(blue);
			luyou = new LuyouFragment_();
			transaction.add(R.id.content, luyou);
			Log.writeLogInfo(context, tiyan, 0);
			break;
		/** 文件 */
		case 2:
			wenjian_image.setImageResource(R.drawable.wen_2);
			wenjian_text.setTextColor(blue);
			if (wenjian == null)
			{
				wenjian = new FileListFragment();
				transaction.add(R.id.content, wenjian);
			}
			else
			{
				transaction.show(wenjian);
			}
			Log.writeLogInfo(context, tiyan, 0);
			break;
		/** 工具 */
		case 3:
			gj_image.setImageResource(R.drawable.gong_2);
			gj_text.setTextColor(blue);
			gj = new GongjuFragment_();
			transaction.add(R.id.content, gj);
			Log.writeLogInfo(context, tiyan, 0);
			break;
		/** 个人中心 */
		case 4:
			person_image.setImageResource(R.drawable.gr1_img);
			person_text.setTextColor(blue);
			person = new PersonFragment_();
			transaction.add(R.id.content, person);
			Log.writeLogInfo(context, tiyan, 0);
			break;
		}
		transaction.commit();
	}

	/** 隐藏fragment */
	private void hideFragments(FragmentTransaction transaction)
	{
		// Only fragments that were added can be hidden, so the null ones are skipped.
		if (zt != null)
		{
			transaction.hide(zt);
		}
		if (wenjian != null)
		{
			transaction.hide(wenjian);
		}
		if (luyou != null)
		{
			transaction.hide(luyou);
		}
		if (gj != null)
		{
			transaction.hide(gj);
		}
		if (person != null)
		{
			transaction.hide(person);
		}
	}

	/** 清空所有的选中状态 */
	public void clearChioce()
	{
		// Every tab gets its unselected icon and grey text; setChioceItem then recolours only the
		// chosen one.
		zhuangtai_image.setImageResource(R.drawable.zt_img_1);
		zhuangtai_text.setTextColor(whirt);
		luyou_image.setImageResource(R.drawable.lu_1);
		luyou_text.setTextColor(whirt);
		wenjian_image.setImageResource(R.drawable.wen_1);
		wenjian_text.setTextColor(whirt);
		gj_image.setImageResource(R.drawable.gong_1);
		gj_text.setTextColor(whirt);
		person_image.setImageResource(R.drawable.gr2_img);
		person_text.setTextColor(whirt);
	}

	/**
	 * Runs after the injected views are bound, which jiazai needs because it touches
	 * zhuangtai_image and zhuangtai_text.
	 */
	@AfterViews
	void addListener()
	{
		jiazai();
	}

	public void jiazai()
	{
		// The initial tab needs no hideFragments, since nothing else is added yet; the null check
		// keeps the status fragment from being added twice.
		transaction = fManager.beginTransaction();
		zhuangtai_image.setImageResource(R.drawable.zt_img);
		zhuangtai_text.setTextColor(blue);
		if (zt == null)
		{
			zt = new ZhuangtaiFragment_();
			transaction.add(R.id.content, zt);
		}
		transaction.commit();
		Log.writeLogInfo(context, tiyan, 0);
	}

	/**
	 * 双击退出
	 */
	private static Boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Saves file tasks on every back press, before deciding whether to confirm or start
			// the exit window.
			KIFileTaskManager.saveKIFileTasks();
			// 如果文件有在下载或者上传 则点击退出时提示是否真确退出
			if (!FileListFragment.isTaskIdle)
			{
				builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.dialog_tuichu_ornot)
						.setNegativeButton(R.string.dialog_tuichu,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										finish();
										// After finish(), the JVM exit and the process kill end
										// everything at once, including running services.
										System.exit(0);
										android.os.Process
												.killProcess(android.os.Process.myPid());
									}
								})
						.setPositiveButton(R.string.wenjian_quxiao, null)
						.create().show();
			}
			else
			{
				exitBy2Click();
			}
		}
		// Returns false for every key, the back key included.
		return false;
	}
	SharedPreferences share_down;
	/**
	 * Reads the shareId from "share_down" at run time and calls the server off the main thread;
	 * the reply reaches shandler as message 4.
	 */
	public void share_download()
	{

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject json_share = kiServer.shareDownLoad(
						share_down.getString("shareId", ""),
						KIRouterService.getSessionId());
				// Message 4 (closes the progress dialog) is posted for any outcome; it carries the
				// response only when it has "result".
				if (json_share != null && json_share.has("result"))
				{
					Message message = shandler.obtainMessage(4, json_share);
					shandler.sendMessage(message);
				}
				else
				{
					shandler.sendEmptyMessage(4);
				}
			}
		}).start();
	}
	/**
	 * First press sets isExit, shows a toast and schedules a reset after 2000 ms; a second press
	 * inside that window exits. Example: presses at 0 s and 1.5 s exit, while presses at 0 s and
	 * 2.5 s just show the toast again.
	 */
	private void exitBy2Click()
	{
		Log.writeLogInfo(context, tiyan, 0);
		if (!isExit)
		{
			isExit = true;
			NetworkUtils.toast(MainActivity.this, R.string.tuichu,
					Toast.LENGTH_SHORT);
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					isExit = false; // 取消退出
				}
			}, 2000);

		}
		else
		{
			// The playback and network-change services are stopped before the process is killed.
			Intent intent = new Intent(MainActivity.this, PlayFileService.class);
			stopService(intent);
			
			Intent i = new Intent(context, NetworkChangeServiece.class);
			stopService(i);
			NetworkChangeServiece.cancel();
			finish();
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	String lan_sessiondId;
	SharedPreferences sp;
	SharedPreferences sp_bf;
	/**
	 * Dispatches fragment callbacks: 1 hides and 2 shows the menu bar, 3 binds the upload-progress
	 * list, 4 opens a folder clicked on the status tab, 5 opens the person tab, 6 downloads the
	 * share, 7 opens the backup path, and 8 and 9 hide and show the badge.
	 */
	@Override
	public void showMessage(int index)
	{
		if (index == 1)
		{
			ll_caidan.setVisibility(View.GONE);
		}
		else if (index == 2)
		{
			ll_caidan.setVisibility(View.VISIBLE);
		}
		else if (index == 3)
		{
			// The progress adapter's root depends on the mode: "/" for remote access, or the SMB
			// share root on the router host.
			if (KIRouterService.isRemote())
			{
				KIFileItem kiFileRemote = new KIRemoteFileItem("/");// 添加远程上传的根目录
				FileProgressAdapter fileadpter = new FileProgressAdapter(
						context, kiFileRemote);
				FileListFragment.lv_wenjian.setAdapter(fileadpter);
			}
			else
			{
				KIFileItem kiFileSmb = new KISMBFileItem("smb://"
						+ KIRouterService.getHost() + "/");// 添加电脑上传的根目录
				FileProgressAdapter fileadpter = new FileProgressAdapter(
						context, kiFileSmb);
				FileListFragment.lv_wenjian.setAdapter(fileadpter);
			}
		}
		else if (index == 4)
		{
			setChioceItem(2);
			// Runs only when the status fragment recorded a click with a path; click is then set
			// to 2.
			if (ZhuangtaiFragment_.click != 0
					&& ZhuangtaiFragment_.clickPath != null)
			{
				System.out.println("状态clickPath="
						+ ZhuangtaiFragment_.clickPath);
				ZhuangtaiFragment_.click = 2;
				String clickpath = ZhuangtaiFragment_.clickPath
						.substring(
								ZhuangtaiFragment_.clickPath.lastIndexOf("/"),
								ZhuangtaiFragment_.clickPath.length());
				if (KIRouterService.isRemote())
				{
					FileListFragment.showSharedFiles("/" + clickpath + "/");
				}
				else
				{
					FileListFragment.showSharedFiles("smb://"
							+ KIRouterService.getHost() + clickpath + "/");
				}

				// rd_gx is null until the file fragment has built its views, so the radio button
				// and back icon are updated only when it exists.
				if (FileListFragment.rd_gx != null)
				{
					FileListFragment.rd_gx.setChecked(true);
					FileListFragment.im_back.setVisibility(View.VISIBLE);
				}
			}
		}
		else if (index == 5)
		{
			setChioceItem(4);
		}
		else if (index == 6)
		{
			share_download();
		}
		else if (index == 7)
		{
			setChioceItem(2);
			// Both branches pass the same stored backup path.
			if (BeifenActivity.beifenClickPath != null)
			{
				if (KIRouterService.isRemote())
				{
					FileListFragment.showSharedFiles(BeifenActivity.beifenClickPath);
				}
				else
				{
					FileListFragment.showSharedFiles(BeifenActivity.beifenClickPath);
				}

				if (FileListFragment.rd_gx != null)
				{
					FileListFragment.rd_gx.setChecked(true);
					FileListFragment.im_back.setVisibility(View.VISIBLE);
				}
			}
		}else if (index == 8)
		{
			main_tab_new_tv.setVisibility(View.GONE);
		}else if (index == 9)
		{
			main_tab_new_tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created on the main thread, so messages posted from the worker threads run UI work here: 1
	 * shows the backup-finished toast, 2 reads obj as a string and 4 closes the progress dialog.
	 */
	private Handler shandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				NetworkUtils.toast(MainActivity.this, R.string.beifen_over,
						Toast.LENGTH_SHORT);
				break;
			case 2:
				String s = msg.obj.toString();
				break;
			case 4:
				NetworkUtils.stopProgressDialog();
				break;
			}
		};
	};

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (notification != null)
		{
			notification.cancelNotification();
		}
		// Reread on every resume, so values saved by a newer login are used; both must be
		// non-empty before the user is bound to the router.
		host = sess.getString("host", "");
		userId = sess.getString("userId", "");
		if (!host.equals("") && !userId.equals(""))
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					// The bind call goes to the router's CGI endpoint on the stored host, on its
					// own thread because it is network I/O.
					String httpPath = "http://" + host + "/gallatia.cgi";
					RouterNetService router = new RouterNetServiceHttpImpl(httpPath);
					RouterService router_bind = new RouterServiceImpl(router);
					router_bind.router_bind_user(userId);
				}
			}).start();
		}
	}

	/**
	 * Writes nothing into the bundle, not even the fragment manager's state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{

	}

	/**
	 * 
	 * 创建时恢复的方式 此方法不一定会被执行
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		super.onNewIntent(intent);
		// Same prompt as in onCreate, but confirming also shows a progress dialog, which message 4
		// from share_download closes.
		if (share_down.getBoolean("down", false))
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("是否下载分享的文件？");
			dialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							System.out.println("取消");
							share_down.edit().clear().commit();
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									System.out.println("确定");
									NetworkUtils
											.startProgressDialog(R.string.progress_getdata,
													MainActivity.this);
									// share_download reads the shareId from the preferences
									// itself, so this field only mirrors that value.
									shareId = share_down.getString(
											"shareId", "");
									share_down.edit().putBoolean("down", false).commit();
									share_download();
								}
							}).create().show();
		}
		// A backup path, a folder path and flag "ok" are each handled in turn; when several are
		// present, the last setChioceItem call decides the visible tab.
		String beifenPath = intent.getStringExtra("beifenClickPath");
		if (beifenPath!=null&&!beifenPath.equals("")) {
			setChioceItem(2);
			FileListFragment.showSharedFiles(beifenPath);
			if (FileListFragment.rd_gx != null)
			{
				FileListFragment.rd_gx.setChecked(true);
				FileListFragment.im_back.setVisibility(View.VISIBLE);
			}
		}

		String folderPath = intent.getStringExtra("folderPath");
		if (folderPath!=null&&!folderPath.equals("")) {
			setChioceItem(2);
			FileListFragment.showSharedFiles(folderPath);
			if (FileListFragment.rd_gx != null)
			{
				FileListFragment.rd_gx.setChecked(true);
				FileListFragment.im_back.setVisibility(View.VISIBLE);
			}
		}
		android.util.Log.i("file", "点击通知栏3");
		String flag=intent.getStringExtra("flag");
		if (flag!=null&&flag.equals("ok")) {
			setChioceItem(4);
			
		}
	}

	/**
	 * With the default AsyncTask executor on current platforms, the tasks run one after the other
	 * on a single background thread, so the ad fetch starts after the log upload.
	 */
	public void tongzhi()
	{

		downLoaderAsyncTask = new DownLoaderAsyncTask();
		downLoaderAsyncTask.execute();
		downloadAdAsyncTask = new DownLoaderAdAsyncTask();
		downloadAdAsyncTask.execute();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
		// The network-change service is cancelled here as well as on exit, so it stops also when
		// the activity is destroyed without going through the back key.
		NetworkChangeServiece.cancel();
		
	}
private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		
		// Keys and values used by the system's close-system-dialogs broadcast to say why dialogs
		// are closing.
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);	
				if (TextUtils.equals(reason,SYSTEM_HOME_KEY)) {
					//表示按了home键,程序到了后台
				}
				else if(TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					//表示长按home键,显示最近使用的程序列表
				}			
			
			
			}
		}
	};
	/**
	 * Uploads the cached log.txt when it exists and is non-empty; otherwise it returns "" without
	 * any network call.
	 */
	private class DownLoaderAsyncTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String request = "";
			File file     = new File(context.getExternalCacheDir().getAbsolutePath()+"/log.txt");
			
			if (file != null && file.exists() && file.length() > 0)
			{
				request = UploadUtil.uploadFile(file,
						"http://log.example/front/logFront");
			}
				
			return request;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			File file     = new File(context.getExternalCacheDir().getAbsolutePath()+"/log.txt");
			// A missing file also yields "", which is not null, so delete is called then too; the
			// log is kept only when uploadFile returns null.
			if (result != null)
			{
				file.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/**
	 * Fills width and height with the display size in pixels; the ad task calls it from its
	 * background thread.
	 */
	private void getResolution() {
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		float density = displayMetrics.density;
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
	}
	/**
	 * Asks the server for an ad sized to the screen in the device language, falling back to "zh"
	 * when the locale gives an empty language, with the stored "sysid".
	 */
	private class DownLoaderAdAsyncTask extends AsyncTask<JSONObject, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			getResolution();
			String lan = Locale.getDefault().getLanguage();
			if(lan == null || lan.equals("")){
				lan = "zh";
			}
			// For a 720 by 1280 display, the size argument is "720*1280".
			return kiServer.getAdDownLoad(width+"*"+height, 1, 1, lan, userId, sess.getString("sysid", ""), 1);
		}
		
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result != null){
				try {
					if(result.has("result")){
						final JSONObject jo = result.getJSONObject("result");
						// getInt throws JSONException when "adId" is absent; the catch below then
						// skips the whole ad update.
						adId = jo.getInt("adId");
						// Downloads only a new ad. The stored id is set to 0 first so readers see
						// no ad while the images are replaced; if a download throws, the id stays
						// 0 and a later fetch of the same ad differs and retries.
						if(adId != KIRouterService.getAdId()){
							KIRouterService.setAdId(0);
							Thread downloadt = new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										if(jo.has("adImgUrl"))
											getImageURI(jo.getString("adImgUrl"),fileSdcardAdPath);
										if(jo.has("adBgImgUrl"))
											getImageURI(jo.getString("adBgImgUrl"),fileSdcardBgPath);
										// The new id is stored only after both images are written,
										// and the text fields after it; a missing key is stored as
										// "".
										KIRouterService.setAdId(adId);
										if(jo.has("adLink")){
											KIRouterService.setAdLink(jo.getString("adLink"));
										}else{
											KIRouterService.setAdLink("");
										}
										if(jo.has("adContent")){
											KIRouterService.setAdContent(jo.getString("adContent"));
										}else{
											KIRouterService.setAdContent("");
										}
										if(jo.has("adBgLink")){
											KIRouterService.setAdBgLink(jo.getString("adBgLink"));
										}else{
											KIRouterService.setAdBgLink("");
										}
										if(jo.has("adTitle")){
											KIRouterService.setAdTitle(jo.getString("adTitle"));
										}else{
											KIRouterService.setAdTitle("");
										}
										if(jo.has("adBgTitle")){
											KIRouterService.setAdBgTitle(jo.getString("adBgTitle"));
										}else{
											KIRouterService.setAdBgTitle("");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							downloadt.start();
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			
           
		}
	}
	/** 下载图片到指定的缓存文件 */
	public void getImageURI(String path,File cache) throws Exception {  
	        	if (cache.exists()) {
	        		cache.delete();
	        	}
	        	cache.createNewFile();
	        URL url = new URL(path);  
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	        conn.setConnectTimeout(5000);  
	        conn.setRequestMethod("GET");  
	        conn.setDoInput(true);  
	        Log.i(conn.getResponseCode()+"");
	        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
	        	InputStream is = conn.getInputStream();  
	        	FileOutputStream fos = new FileOutputStream(cache);  
	        	byte[] buffer = new byte[1024];  
	        	int len = 0;  
	        	while((len = is.read(buffer)) != -1){  
	        		fos.write(buffer,0,len);  
	        	}  
	        	is.close();  
	        	fos.close();  
	        } 
	}  
}
