/*
 * Shows a router's status screen: summary info (SSID, firmware version, internet state, WAN IP)
 * and a list of disks, refreshed by a background poller every 10 seconds once a router session
 * exists. After the views are bound, it checks for an app update. The update result decides
 * whether bindThread runs, which fetches the bound router and a session token and also discovers
 * LAN devices, or whether polling starts directly. Worker threads report back by posting numbered
 * Messages to handler, which updates views, dialogs and SharedPreferences on the main thread. Most
 * state is static, so views, dialogs, preferences and session strings are shared across instances
 * and set up by onCreateView.
 */
package com.gallatia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.MyAdapter;
import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.base.DownLoadManager;
import com.gallatia.base.Person;
import com.gallatia.base.UpdataInfo;
import com.gallatia.base.Zhuangtai;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.router.services.RouterService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.sdk.router.KIServiceImpl;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.BeifenActivity;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity;
import com.gallatia.view.R;
import com.gallatia.view.YindaoActivity;
import com.lidroid.xutils.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.zhuangtai_layout)
public class ZhuangtaiFragment extends Fragment {

	//For versionUpdate
	private static final int UPDATA_NONEED = 0;
	private static final int UPDATA_CLIENT = 1;
	private static final int GET_UNDATAINFO_ERROR = 2;
	private static final int SDCARD_NOMOUNTED = 3;
	private static final int DOWN_ERROR = 4;
	/**
	 * update_desc, verName and downurl are written by CheckVersionTask on its worker thread, then
	 * read on the main thread by showUpdataDialog and downLoadApk after UPDATA_CLIENT arrives.
	 */
	String update_desc;
	String verName;
	/**
	 * Set by jiance from getVersionCode before the check thread starts, and sent to update_get.
	 */
	private int localVersion;
	String downurl;
	private final static int UPDATA_LY = 5;
	private final static int UPDATA_LY_ing = 6;
	private UpdataInfo info;
	
	/**
	 * These bound views are static, so they hold the views of the last bound instance; the static
	 * xuanzhuan and shandler reach them without an instance.
	 */
	@ViewById(R.id.sp_choose)
	static Spinner sp_choose;
	@ViewById(R.id.lv_zhuangtai)
	static ListView lv_zhuangtai;
	@ViewById(R.id.rl_zt_havecp)
	static RelativeLayout rl_zt_havecp;
	@ViewById(R.id.ll_zt_nocp)
	static LinearLayout ll_zt_nocp;
	@ViewById(R.id.tv_internet)
	static TextView tv_internet;
	@ViewById(R.id.im_zhuangtai_add)
	ImageView im_zhuangtai_add;
	@ViewById(R.id.tv_banbenhao)
	static TextView tv_banbenhao;
	@ViewById(R.id.tv_zhuangtai_lyname)
	static TextView tv_zhuangtai_lyname;
	@ViewById(R.id.tv_internet_type)
	static TextView tv_internet_type;
	@ViewById(R.id.tv_wan_ip)
	static TextView tv_wan_ip;
	@ViewById(R.id.im_zt_xz)
	static ImageView im_zt_xz;
	@ViewById(R.id.im_zt_click)
	ImageView im_zt_click;
	@ViewById(R.id.ll_isRom)
	LinearLayout ll_isRom;
	
	
	
	String name;
	/**
	 * Device list from discovery. Messages 4, 6 and 17 replace it, and ExnameAdapter both reads it
	 * and removes bound entries from it while drawing.
	 */
	public static List<Device> lv_name;
	/**
	 * Disk rows, rebuilt from scratch on every message 2.
	 */
	public static List<Zhuangtai> li;
	private static ExpAdapter sadapter;
	private static ExnameAdapter nameadapter;
	
	
	/**
	 * The add-device dialog. init, message 6 and message 17 each create a new one into this field,
	 * and onDestroy dismisses whichever is current.
	 */
	static Dialog dialog;
	static Dialog dialog_addover;
	/**
	 * Reassigned on every ExnameAdapter.getView call, so it refers to the checkbox of the row
	 * drawn last; message 12 unchecks that one.
	 */
	static CheckBox cb_zt_zdd;
	/**
	 * Set true in bindThread when an entry has state 0 or the bind reply carries no usable result;
	 * with it set, closing init's dialog also sends 13.
	 */
	static boolean nolan = false;
	/**
	 * Default-constructed service used only by the find button in init for LAN discovery.
	 */
	static RouterServiceImpl rs = new RouterServiceImpl();
	/**
	 * sp is the "lan_session" preferences file and person is "Person". Both are set in
	 * onCreateView, which must run before the static helpers below are used.
	 */
	static SharedPreferences sp;
	static SharedPreferences person;
	static Button bt_zt_find;
	static Button bt_zt_find2;
	static Button bt_zt_bindclose;
	static ListView lv_add;
	static ImageView im_zt_dissmiss;
	static ImageView im_zt_bindoverdissmiss;
	/**
	 * At most one countdown runs, because xuanzhuan cancels the previous timer before scheduling a
	 * new one.
	 */
	static Timer timer;	
	static TextView tv_zt_findInfo;
	static ImageView im_tofind;
	static Context context;
	/**
	 * Set when a disk row is tapped, just before myListener.showMessage(4), so the listener can
	 * read which disk was chosen.
	 */
	public static int click = 0;
	public static String clickPath = null;
	/**
	 * Becomes true after a successful bind (result 101). From then on, bindThread skips LAN
	 * discovery after getting a token.
	 */
	static boolean bindfirst=false;
	/**
	 * Countdown value that the timer sends to shandler; xuanzhuan resets it to 2.
	 */
	static int jishi = 0;
	/**
	 * True while the spinner is shown; clickInfo ignores refresh taps until shandler clears it.
	 */
	static boolean clicked = false;
	/**
	 * True from a successful bind until the completion dialog is closed. Message 17's close icon
	 * only dismisses the add dialog while it is true.
	 */
	static boolean bindok = false;
	
	/**
	 * Last summary and disk replies. They are written by getInfo on the poller thread.
	 */
	public static JSONObject json = null;
	public static JSONObject json2 = null;
	
	/**
	 * Filled from "firm" entries by message 3 and used as the data for sp_choose's adapter.
	 */
	static List<Person> persons = new ArrayList<Person>();
	
	
	/**
	 * Thin static wrappers over sp. commit writes synchronously, and its success flag is not
	 * checked.
	 */
	public static void SharePreSaveBoolean(String key,boolean value){
		sp.edit().putBoolean(key, value).commit();
	}
	public static boolean SharePreGetBoolean(String key,boolean defaultStr){
		return sp.getBoolean(key, defaultStr);
	}
	public static void SharePreSaveString(String key,String value){
		sp.edit().putString(key, value).commit();
	}
	public static String SharePreGetString(String key,String defaultStr){
		return sp.getString(key, defaultStr);
	}
	/**
	 * Reads from the "Person" file rather than "lan_session".
	 */
	public static String SharePreGetBindString(String key,String defaultStr){
		return person.getString(key, defaultStr);
	}

	/**
	 * Loaded from "lan_session" in onCreateView: lan_sessiondId comes from key "r_session" and
	 * deviceId from "sysid". r_session is later set from the token reply in bindThread.
	 */
	static String host;
	/**
	 * Server-side client used for getbind and update_get.
	 */
	static KIServerServices kiServer = new KIServerServicesImpl();
	static String userId ;
	static String sessionid;
	static String lan_sessiondId;
	static String r_session;
	static String deviceId;
	
	/**
	 * Drives the spinner countdown. xuanzhuan sets jishi to 2, and the timer sends 2 at 0 ms, 1 at
	 * 1 s and 0 at 2 s; only 0 is handled, so the spinner stops after about two seconds.
	 */
	static Handler shandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Cancelling first stops further ticks, which would otherwise keep sending -1, -2
				// and so on.
				timer.cancel();
				if (im_zt_xz.getVisibility() == View.VISIBLE) {
					im_zt_xz.clearAnimation();
					im_zt_xz.setVisibility(View.GONE);
					clicked=false;
				} else {

				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Main-thread dispatcher for worker results: 1 is the summary, 2 is disks, 3 is firms, 4/6/17
	 * are discovered devices, 7/12 are bind outcomes, 8 starts polling, 9 means nothing found, and
	 * 11/13/16 are dialog or navigation steps.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// An answer that comes after onDestroy (a poll on its way then) finds no views.
			if (destroyed) {
				return;
			}
			switch (msg.what) {
			case 1:
				try {
					// Any missing key throws inside the try and is only printed, so the progress
					// dialog is still stopped and the spinner still restarts below.
					JSONObject json = new JSONObject(msg.obj.toString());
					if(json.has("result")){
						JSONObject result = json.getJSONObject("result");
						if(result == null || result == JSONObject.NULL){
							
						}else{
						String version = result.getString("version");
						int internet = result.getInt("internet");
						String wan_ip = result.getString("wan_ip");
						String lyname = result.getString("ssid");
						tv_zhuangtai_lyname.setText(lyname);
						// SSID and version are also saved to preferences under "lyname" and
						// "banbenhao" and passed to KIServiceImpl.
						sp.edit().putString("lyname", lyname).commit();
						tv_banbenhao.setText(version);
						sp.edit().putString("banbenhao", version).commit();
						KIServiceImpl.setLyVision(version);
						// Only values 0 and 1 change the text; any other value leaves the previous
						// text in place.
						if(String.valueOf(internet).equals("0")){
							tv_internet.setText(R.string.zhuangtai_internet_not);
						}else if (String.valueOf(internet).equals("1")){
							tv_internet.setText(R.string.zhuangtai_internet_yes);
						}
						if (wan_ip.equals("") || wan_ip == null) {
							tv_wan_ip.setText(R.string.zhuangtai_getip_not);
						} else {
							tv_wan_ip.setText(wan_ip);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
				// This runs for every summary reply, so each 10-second poll spins the refresh icon
				// for about two seconds and blocks refresh taps meanwhile.
				NetworkUtils.stopProgressDialog();
				xuanzhuan();
				break;
			case 2:
				// Disk reply. An empty result array clears "cipan" and shows the no-disk layout;
				// otherwise the raw array is saved under "cipan" and each entry becomes a
				// Zhuangtai row.
				String m = msg.obj.toString();
				li = new ArrayList<Zhuangtai>();
				try {
					JSONObject jo = new JSONObject(m);
					if(jo.has("result")){
					JSONArray jrr = jo.getJSONArray("result");
					if (jrr.length()==0) {
						sp.edit().putString("cipan", "").commit();
						rl_zt_havecp.setVisibility(View.GONE);
						ll_zt_nocp.setVisibility(View.VISIBLE);
						// This break leaves the switch, so the rest of case 2 is skipped.
						break;
					}else {
						rl_zt_havecp.setVisibility(View.VISIBLE);
						ll_zt_nocp.setVisibility(View.GONE);
						sp.edit().putString("cipan", jrr.toString()).commit();
					for (int i = 0; i < jrr.length(); i++) {
						JSONObject dev = (JSONObject) jrr.get(i);
						long total = dev.getLong("total");
						long free = dev.getLong("free");
						long used =  dev.getLong("used");
						String de = dev.getString("dev");
						String filesystem = dev.getString("filesystem");

						Zhuangtai zt = new Zhuangtai(de, total, free, used,
								filesystem);
						li.add(zt);
						// A new adapter is set for every row. The one set last holds the complete
						// list.
						sadapter = new ExpAdapter(context, li);
						sadapter.notifyDataSetChanged();
						lv_zhuangtai.setAdapter(sadapter);
					}
					break;
				}
					}else if (jo.has("error")){
						int error = jo.getInt("error");
						// Error 203 sends the user to LoginActivity with "tuichu" and finishes the
						// host. The cast requires context to be a MainActivity.
						if(error == 203){
							Intent it_tuichu = new Intent(context,LoginActivity.class);
							it_tuichu.putExtra("tuichu", true);
							context.startActivity(it_tuichu);
							((MainActivity)context).finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// Each "firm" string becomes a Person appended to persons, and the spinner gets a
				// fresh MyAdapter afterwards, even if parsing failed partway through.
				String r = msg.obj.toString();
				try {
					JSONObject jo = new JSONObject(r);
					JSONArray result = jo.getJSONArray("result");
					for (int i = 0; i < result.length(); i++) {
						JSONObject jo_r = result.getJSONObject(i);
						String na = jo_r.getString("firm");
						Person p = new Person(na);
						persons.add(p);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				sp_choose.setAdapter(new MyAdapter(context, persons));

				break;
			case 4:
				// Discovery result from init's find button: the searching hint is hidden, the
				// device list is shown, and find is offered again.
				lv_name = (List<Device>) msg.obj;

				im_tofind.setVisibility(View.GONE);
				tv_zt_findInfo.setVisibility(View.GONE);
				lv_add.setVisibility(View.VISIBLE);
				nameadapter = new ExnameAdapter(context, lv_name);
				nameadapter.notifyDataSetChanged();
				lv_add.setAdapter(nameadapter);
				bt_zt_find.setVisibility(View.VISIBLE);
				bt_zt_find2.setVisibility(View.GONE);
				break;
			case 6:
				// bindThread sends this only with a non-empty list. The dialog opens only when the
				// first device is unbound (isBind 0); otherwise nothing is shown.
				lv_name = (List<Device>) msg.obj;
				if(lv_name.get(0).getIsBind() == 0){
				NetworkUtils.stopProgressDialog();
				View views = LayoutInflater.from(context).inflate(
						R.layout.dialog_zhuangtai_add, null);
				bt_zt_find = (Button) views.findViewById(R.id.bt_zt_find);
				bt_zt_find2 = (Button) views.findViewById(R.id.bt_zt_find2);
				tv_zt_findInfo = (TextView) views
						.findViewById(R.id.tv_zt_findInfo);
				im_tofind = (ImageView) views.findViewById(R.id.im_tofind);
				lv_add = (ListView) views.findViewById(R.id.lv_add);
				im_zt_dissmiss = (ImageView) views
						.findViewById(R.id.im_zt_dissmiss);
				
				dialog = new AlertDialog.Builder(context).setView(views)
						.create();
				dialog.setCancelable(false);
				dialog.show();
				bt_zt_find.setVisibility(View.GONE);
				im_tofind.setVisibility(View.GONE);
				tv_zt_findInfo.setVisibility(View.GONE);
				lv_add.setVisibility(View.VISIBLE);
				nameadapter = new ExnameAdapter(context, lv_name);
				nameadapter.notifyDataSetChanged();
				lv_add.setAdapter(nameadapter);
				im_zt_dissmiss.setOnClickListener(new OnClickListener() {	
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				}
				break;
			case 7:
				// Bind succeeded: the add dialog closes, the completion dialog opens, and
				// bindThread runs again to obtain the new router session.
				NetworkUtils.stopProgressDialog();
				
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				bindok = true;
				init_addover();
				bindThread();
				// polling starts at 8, once bindThread has the router's session
				break;
			case 8:
				startPolling();
				break;
			case 9:
				// Nothing was found: the not-found text is shown and the find button is restored.
				tv_zt_findInfo.setText(R.string.zt_no_find);
				bt_zt_find.setVisibility(View.VISIBLE);
				bt_zt_find2.setVisibility(View.GONE);
				break;
			case 11:
				NetworkUtils.stopProgressDialog();
				
				init();
				break;
			case 12:
				// Bind failed or had no result. A toast is shown and the last-drawn row's checkbox
				// is unchecked.
				NetworkUtils.stopProgressDialog();
				
				NetworkUtils.toast(context, R.string.toast_bind_error, Toast.LENGTH_SHORT);
				cb_zt_zdd.setChecked(false);
				break;
			case 13:
				NetworkUtils.stopProgressDialog();
				
				// Shown after init's dialog is closed while nolan is set. Code 5 is handed to the
				// host activity.
				NetworkUtils.toast(context, R.string.zt_shebei_nolan, Toast.LENGTH_SHORT);
				myListener.showMessage(5);
				break;
			case 16: {//远程打不开
				NetworkUtils.stopProgressDialog();
				
				Intent it_tuichu2 = new Intent(context,LoginActivity.class);
				it_tuichu2.putExtra("nolan", true);
				context.startActivity(it_tuichu2);
				((MainActivity)context).finish();
				break;
			}
			// Devices were found without a remote session. An unbound first device opens the add
			// dialog; a bound one sends the user straight to login with "lan_error".
			case 17:
				NetworkUtils.stopProgressDialog();
				
				lv_name = (List<Device>) msg.obj;
				if(lv_name.get(0).getIsBind()==0){
				View views2 = LayoutInflater.from(context).inflate(R.layout.dialog_zhuangtai_add, null);
				bt_zt_find = (Button) views2.findViewById(R.id.bt_zt_find);
				bt_zt_find2 = (Button) views2.findViewById(R.id.bt_zt_find2);
				tv_zt_findInfo = (TextView) views2.findViewById(R.id.tv_zt_findInfo);
				im_tofind = (ImageView) views2.findViewById(R.id.im_tofind);
				lv_add = (ListView) views2.findViewById(R.id.lv_add);
				im_zt_dissmiss = (ImageView) views2.findViewById(R.id.im_zt_dissmiss);
				
				dialog = new AlertDialog.Builder(context).setView(views2).create();
				dialog.setCancelable(false);
				dialog.show();
				bt_zt_find.setVisibility(View.GONE);
				im_tofind.setVisibility(View.GONE);
				tv_zt_findInfo.setVisibility(View.GONE);
				lv_add.setVisibility(View.VISIBLE);
				nameadapter = new ExnameAdapter(context, lv_name);
				nameadapter.notifyDataSetChanged();
				lv_add.setAdapter(nameadapter);
				im_zt_dissmiss.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog!=null && dialog.isShowing() && bindok){
							dialog.dismiss();
							bindok = false;
						}else{
							Intent it_tuichu2 = new Intent(context,LoginActivity.class);
							it_tuichu2.putExtra("lan_error", true);
							context.startActivity(it_tuichu2);
							((MainActivity)context).finish();
						}
					}
				});
			}else{
					Intent it_tuichu2 = new Intent(context,LoginActivity.class);
					it_tuichu2.putExtra("lan_error", true);
					context.startActivity(it_tuichu2);
					((MainActivity)context).finish();
			}
				break;
			default:
				break;
			}
		}
	};

	protected static void init(String host) {
		upRouterService();
	}
	/**
	 * Builds a router service for the given user, system id and session, using the HTTP net
	 * service, and returns it without storing it.
	 */
	public static RouterService changeToRemote(String userId,String sysId,String sessionId){
		RouterServiceImpl rs = new RouterServiceImpl(userId, sysId, sessionId);
		rs.setNetService(new RouterNetServiceHttpImpl());
		return rs;
	} 
	public static void upRouterService(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stores the activity as the shared static context, then loads session values from
		// preferences. userId and sessionid are handed to KIRouterService before shezhi is called.
		View view = inflater.inflate(R.layout.zhuangtai_layout, container,
				false);
		ViewUtils.inject(this, view);
		context = getActivity();
		
		sp = getActivity().getSharedPreferences("lan_session",
				Context.MODE_PRIVATE);
		person = getActivity().getSharedPreferences("Person",
				Context.MODE_PRIVATE);
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		sessionid = sp.getString("sessionid", "");
		lan_sessiondId = sp.getString("r_session", "");
		deviceId = sp.getString("sysid", "");
		
		Log.i("set前");
		
		KIRouterService.setUserId(userId);
		Log.i("setuserid");
		
		KIRouterService.setSessionId(sessionid);
		Log.i("setusersessionid");
		
		KIRouterService.shezhi();
		Log.i("setshezhi");
		
		init(host);
		
		// The trial switch follows YindaoActivity's checkbox when that checkbox exists; otherwise
		// isTiyanSw is consulted.
		if(YindaoActivity.cb_tiyan != null){
			if(YindaoActivity.cb_tiyan.isChecked()){
				KIRouterService.setTiyanSw(true);
			}else{
				KIRouterService.setTiyanSw(false);
			}
		}else{
			KIRouterService.isTiyanSw();
		}
		
		return view;
	}

	/**
	 * Runs once views are bound. The progress dialog started here is stopped by a later summary,
	 * update or dialog message, and jiance's result decides between bindThread and polling.
	 */
	@AfterViews
	void info() {
		
		NetworkUtils.startProgressDialog(R.string.progress_jiazai, context);
		jiance();
		BeifenActivity.beifen_thread();
		
	}

	/**
	 * The add icon opens the add-device dialog. The refresh icon spins and polls at once unless a
	 * spin is already running, and every refresh tap writes a log entry.
	 */
	@Click({ R.id.im_zhuangtai_add, R.id.im_zt_click })
	void clickInfo(View v) {
		switch (v.getId()) {
		case R.id.im_zhuangtai_add:
			init();
			break;
		case R.id.im_zt_click:
			if(!clicked){
			xuanzhuan();
			click();
			}
			Log.writeLogInfo(context, MainActivity.tiyan, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the spin animation and restarts the two-second countdown that shandler uses to stop
	 * it. The Timer is created on a short-lived thread, and its ticks come from the Timer's own
	 * thread.
	 */
	public static void xuanzhuan() {

		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			im_zt_xz.setVisibility(View.VISIBLE);
			im_zt_xz.startAnimation(operatingAnim);
			clicked = true;
		}
		if(timer != null){
			timer.cancel();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {

				jishi = 2;
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						shandler.sendEmptyMessage(jishi--);
					}
				}, 0, 1000);
			}
		}).start();

	}

	/**
	 * Asks the server which routers this session has bound, then derives a token and router
	 * session. Depending on the replies, it posts 8, 6, 10, 16 or 17 to handler.
	 */
	private void bindThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject job = kiServer.getbind(KIRouterService.getSessionId());
					// A null reply means the server could not be reached, which leads to message
					// 16.
					if(job == null){//远程打不开判断login
						Message message2 = handler.obtainMessage(16);
						handler.sendMessage(message2);
					}else{
					if(job.has("result") && !job.has("error")){
					
					JSONArray js;
						js = job.getJSONArray("result");
						String sysid = null;
						// The first entry whose state is not 0 supplies sysid, and a missing state
						// counts as 0. Example: states [0, 2] set nolan and take the second
						// entry's sysId; if every state is 0, sysid stays null.
						for(int i=0;i<js.length();i++){
							JSONObject jot = js.getJSONObject(i);
							int state;
							if(jot.has("state")){
								state = jot.getInt("state");
							}else{
								state = 0;
							}
							if(state != 0){
								sysid  = jot.getString("sysId");
								break;
							}else{
								nolan = true;
							}
						}
							KIRouterService.setSysId(sysid);
							// The token is userId followed by sysid (userId "u1" and sysid "s9"
							// give "u1s9"), MD5-hashed by NetworkUtils before being sent to
							// router_gen_token.
							String token = new StringBuilder(String.valueOf(userId)).append(sysid).toString();
							KIRouterService.setSysId(sysid);
							KIRouterService.setRemote(true);
							sp.edit().putString("sysid", sysid).commit();
							JSONObject get_token = KIRouterService.getRemoteService().router_gen_token(NetworkUtils.md5(token));
							if(get_token != null&&get_token.has("result")){
						try {
							JSONObject result = get_token.getJSONObject("result");
							if(result == null||result == JSONObject.NULL){
							}else{
							r_session = result.getString("r_session");
							
							KIRouterService.setR_session(r_session);
							// Message 8 starts polling only after r_session is stored, since
							// getInfo sends that session.
							Message message2 = handler.obtainMessage(8);
							handler.sendMessage(message2);
							}
						} catch (JSONException e) {
							return;
						}
						// On runs before any bind in this process, LAN discovery also runs:
						// devices found lead to 6, none to 10.
						if(!bindfirst){
							List<Device> devList = KIRouterService.getRouterService().discoverDevices(null, null);
							
							if (devList != null && devList.size() > 0) {
								if (devList.size() >= 1) {
									Message message = handler.obtainMessage(6, devList);
									handler.sendMessage(message);
								} 
							}else{
								Message message2 = handler.obtainMessage(10);
								handler.sendMessage(message2);
							}
						}
							}else{
								// The token reply lacked "result", so LAN discovery decides
								// between 17 (devices found) and 16.
								List<Device> devList = KIRouterService.getRouterService().discoverDevices(null, null);
								if (devList != null && devList.size() > 0) {
									Message message = handler.obtainMessage(17, devList);
									handler.sendMessage(message);
								} else {
									Message message2 = handler.obtainMessage(16);
									handler.sendMessage(message2);
								}
							}
						} else {
							// The bind reply had an error or no result, so the app falls back to
							// LAN discovery: 17 if devices are found, otherwise 16.
							List<Device> devList = KIRouterService
									.getRouterService().discoverDevices(null,
											null);
							nolan = true;
							if (devList != null && devList.size() > 0) {
								Message message = handler.obtainMessage(17,
										devList);
								handler.sendMessage(message);
							} else {
								Message message2 = handler.obtainMessage(16);
								handler.sendMessage(message2);
							}
						}
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}

	
	/**
	 * Builds the bind-completed dialog. Both its button and its close icon dismiss it and clear
	 * bindok.
	 */
	private static void init_addover(){
			View views1 = LayoutInflater.from(context).inflate(R.layout.dialog_zhuangtai_ok, null);
			bt_zt_bindclose = (Button) views1.findViewById(R.id.bt_zt_bindclose);
			im_zt_bindoverdissmiss = (ImageView) views1.findViewById(R.id.im_zt_bindoverdissmiss);
			dialog_addover = new AlertDialog.Builder(context).setView(views1).create();
			dialog_addover.show();
			
			bt_zt_bindclose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog_addover != null && dialog_addover.isShowing()) {
						dialog_addover.dismiss();
						bindok = false;
					}
				}
			});
			im_zt_bindoverdissmiss.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog_addover != null && dialog_addover.isShowing()) {
						dialog_addover.dismiss();
						bindok = false;
					}
				}
			});
	}
	
	/**
	 * Builds the non-cancelable add-device dialog. Find runs discovery on rs off the main thread
	 * and answers with 9 (none found) or 4 (device list); find2 only resets the hint and buttons.
	 */
	private void init() {
		View views = LayoutInflater.from(context).inflate(
				R.layout.dialog_zhuangtai_add, null);
		bt_zt_find = (Button) views.findViewById(R.id.bt_zt_find);
		bt_zt_find2 = (Button) views.findViewById(R.id.bt_zt_find2);
		tv_zt_findInfo = (TextView) views.findViewById(R.id.tv_zt_findInfo);
		im_tofind = (ImageView) views.findViewById(R.id.im_tofind);
		lv_add = (ListView) views.findViewById(R.id.lv_add);
		im_zt_dissmiss = (ImageView) views.findViewById(R.id.im_zt_dissmiss);
		dialog = new AlertDialog.Builder(context).setView(views)
				.create();
		
		dialog.setCancelable(false);
		
		dialog.show();
		bt_zt_find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv_zt_findInfo
						.setText(R.string.zhuangtai_finding);
				bt_zt_find.setVisibility(View.GONE);
				
				bt_zt_find2.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					public void run() {
						List<Device> devList = rs.discoverDevices(null, null);
						if (devList.size() <= 0) {
							Message message = handler.obtainMessage(9);
							handler.sendMessage(message);
						} else {
							Message message = handler.obtainMessage(4,
									devList);
							handler.sendMessage(message);
						}
							
					}
				}).start();
			}
		});
		bt_zt_find2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv_zt_findInfo.setText(R.string.zt_no_find);
				bt_zt_find.setVisibility(View.VISIBLE);
				bt_zt_find2.setVisibility(View.GONE);
			}
		});
		im_zt_dissmiss.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With nolan set, closing also posts 13, which toasts and tells the host activity
				// code 5.
				if (dialog != null && dialog.isShowing()) {
					if(nolan){
						dialog.dismiss();
						Message message2 = handler.obtainMessage(13);
						handler.sendMessage(message2);
						
					}else{
						dialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Every caller in this class runs on the main thread, so the alive check and the start cannot
	 * interleave.
	 */
	private void startPolling() {
		// One poller: a running one is woken to poll at once instead of a second one starting.
		if (poller != null && poller.isAlive()) {
			poller.interrupt();
		} else {
			poller = new Thread(runnable3);
			poller.start();
		}
	}

	private void click() {
		startPolling();
	}

	/**
	 * Status polling thread, kept per instance. destroyed is volatile because onDestroy writes it
	 * on the main thread, while the poller and handler read it.
	 */
	private Thread poller;
	private volatile boolean destroyed = false;

	// polls the router status every 10 seconds, until onDestroy
	private Runnable runnable3 = new Runnable() {
		public void run() {
			// An interrupt (startPolling) ends the sleep early, so the next poll runs at once.
			while (!destroyed) {
				// getInfo runs before the first sleep, so a newly started poller polls at once.
				getInfo();
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	};

	/**
	 * Runs on the poller thread, making two requests with the current r_session. A null reply
	 * posts nothing, so the views keep their previous values.
	 */
	private void getInfo() {
		json = KIRouterService.getRouterService().router_summary_info(KIRouterService.getR_session());
		if(json !=null){
			Message message = handler.obtainMessage(1,json);
			handler.sendMessage(message);
		}
		json2 = KIRouterService.getRouterService().router_disk_detail(KIRouterService.getR_session());
		if(json2 != null){
			Message message2 = handler.obtainMessage(2, json2);
			handler.sendMessage(message2);
		}
		
	}

	/**
	 * Disk rows. A row whose total and used are both 0 hides its sizes and bar. Otherwise the bar
	 * shows used/total as a percentage: used 3 GB of total 12 GB gives 0.25 × 100, so 25.
	 */
	static class ExpAdapter extends SMBaseAdapter {
		public ExpAdapter(Context ct, List<Zhuangtai> li) {
			super(ct, li);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = View.inflate(ct, R.layout.zhungtai, null);

			TextView tv_dev = (TextView) convertView.findViewById(R.id.tv_dev);
			TextView tv_total = (TextView) convertView
					.findViewById(R.id.tv_total);
			TextView tv_free = (TextView) convertView.findViewById(R.id.tv_free);
			ProgressBar progress_cipan = (ProgressBar) convertView
					.findViewById(R.id.progress_cipan);

			if(li.isEmpty()){
				
			}else{
				tv_dev.setText(li.get(position).getDev());
				if(li.get(position).getTotal() == 0&&li.get(position).getUsed() == 0){//处理盘符总容量为0信息
					tv_total.setVisibility(View.GONE);
					tv_free.setVisibility(View.GONE);
					progress_cipan.setVisibility(View.GONE);
					
				}else{
					tv_total.setVisibility(View.VISIBLE);
					tv_free.setVisibility(View.VISIBLE);
					progress_cipan.setVisibility(View.VISIBLE);
					tv_total.setText(NetworkUtils.getHuamSize(li.get(position).getTotal()));
					tv_free.setText(NetworkUtils.getHuamSize(li.get(position).getUsed()));
					// Guards the division for rows where total is 0 but used is not.
					if(li.get(position).getTotal() != 0){
					progress_cipan.setProgress((int) ((((float) li.get(position)
							.getUsed() / li.get(position)
							.getTotal()) * 100)));
					}
				}
				// The item listener is re-set on every getView. A tap starts the progress dialog,
				// records the row's dev in clickPath with click = 1, and hands code 4 to the host.
				lv_zhuangtai.setOnItemClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						NetworkUtils.startProgressDialog(R.string.progress_jiazai, ct);
						Log.writeLogInfo(context, MainActivity.tiyan, 0);
						click = 1;
						clickPath = li.get(position).getDev();
						myListener.showMessage(4);
						
					}
				});
			}
			return convertView;
		}

	}
	
	/**
	 * Non-static because it posts to the instance handler. Each row's checkbox, when checked, asks
	 * for confirmation with the device name: cancel unchecks it, and bind sends the bind request.
	 */
	class ExnameAdapter extends SMBaseAdapter {

		public ExnameAdapter(Context ct, List<Device> lv) {
			super(ct, lv);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(ct, R.layout.lv_zt_add, null);

			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_zt_add);
			cb_zt_zdd = (CheckBox) convertView.findViewById(R.id.cb_zt_zdd);
			
			//绑定判断
			if(lv_name.get(position).getIsBind() == 1){
				// Rows with isBind 1 are removed from the shared lv_name while drawing, so the
				// list shrinks as the adapter renders it; the list is told, and lays its rows
				// out again.
				lv_name.remove(position);
				notifyDataSetChanged();
			}
			
			// An unbound entry now at this position labels the row; when no entry is left at
			// all, the add dialog is closed instead.
			if(position < lv_name.size() && lv_name.get(position).getIsBind() == 0){
				tv_name.setText(lv_name.get(position).getName());
			}else if(lv_name.isEmpty()){
				dialog.cancel();
				dialog.dismiss();
			}
			

			cb_zt_zdd
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								View vie = LayoutInflater.from(context)
										.inflate(R.layout.dialog_zt_add, null);
								TextView tv_add_newname = (TextView) vie
										.findViewById(R.id.tv_add_newname);
								Dialog dialog2 = new AlertDialog.Builder(
										context)
										.setView(vie)
										.setNegativeButton(
												R.string.wenjian_quxiao,
												new android.content.DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														cb_zt_zdd
																.setChecked(false);
													}
												})
										.setPositiveButton(
												R.string.zhuangtai_bind,
												new android.content.DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														NetworkUtils.startProgressDialog(R.string.progress_send, context);
														new Thread(new Runnable() {

															@Override
															public void run() {
																// Binding talks directly to the chosen device's
																// address at "/gallatia.cgi", not through the remote
																// service.
																RouterNetService router = new RouterNetServiceHttpImpl(lv_name.get(position).getAddr().getHostAddress()+"/gallatia.cgi");
																RouterService router_bind = new RouterServiceImpl(router);
																// A result of 101 sets bindfirst and sends 7. Any
																// other result, or a reply without "result", sends
																// 12.
																JSONObject bind = router_bind.router_bind_user(userId);
																try {
																	if(bind != null&&bind.has("result")){
																		int re = bind.getInt("result");
																		if(re != 101){
																			Message message2 = handler.obtainMessage(12);
																			handler.sendMessage(message2);
																		}else{
																			bindfirst = true;
																			Message message2 = handler.obtainMessage(7);
																			handler.sendMessage(message2);
																		}
																	}else{
																		Message message2 = handler.obtainMessage(12);
																		handler.sendMessage(message2);
																		return;
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
														}).start();
														
													}
												}).create();
								tv_add_newname.setText(lv_name.get(position)
										.getName());
								dialog2.setCancelable(false);
								dialog2.show();
							}
						}
					});

			return convertView;
		}
	}
	/**
	 * Must be implemented by the host activity; onAttach casts to it and throws ClassCastException
	 * otherwise. This class sends codes 4 and 5.
	 */
	public static interface MyZtListener {
		public void showMessage(int code);
	}
	static MyZtListener myListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		myListener = (MyZtListener)activity;
	}
	/**
	 * If the package lookup throws, no check thread starts, so this path neither runs bindThread
	 * nor starts polling.
	 */
	private void jiance() {
		try {
			localVersion = getVersionCode();
			CheckVersionTask cv = new CheckVersionTask();
			new Thread(cv).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the int versionCode of package com.gallatia.view; jiance passes it to update_get as
	 * localVersion.
	 */
	private int getVersionCode() throws Exception {
		PackageInfo packInfo = context.getPackageManager().getPackageInfo(
				"com.gallatia.view", 0);
		return packInfo.versionCode;
	}

	/**
	 * Non-cancelable update prompt showing verDesc. Confirm downloads the update; cancel continues
	 * exactly as when no update is needed.
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle(context.getResources().getString(R.string.update_banben_shengji));
		builer.setMessage(update_desc);
		builer.setPositiveButton(R.string.dialog_queding,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downLoadApk();
					}
				});
		builer.setNegativeButton(R.string.wenjian_quxiao,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(KIRouterService.isRemote()){
							bindThread();
						}else{
							startPolling();	
						}
					}
				});
		AlertDialog dialog = builer.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shows a non-cancelable horizontal progress dialog that DownLoadManager updates while
	 * fetching downurl. After a 3-second pause, the file installs only if its signature matches; a
	 * mismatch or any exception sends DOWN_ERROR.
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getResources().getString(R.string.update_downloading));
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(downurl, pd);
					sleep(3000);
					if (!hasAppSignature(file)) {
						pd.dismiss();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						updatehandler.sendMessage(msg);
						return;
					}
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					updatehandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Reply handling: null or an exception gives GET_UNDATAINFO_ERROR, "error" gives
	 * UPDATA_NONEED, and "result" is parsed as a JSON string for verData, verName and verDesc,
	 * giving UPDATA_CLIENT. A reply with neither key sends nothing.
	 */
	public class CheckVersionTask implements Runnable{
		InputStream is ;
		public void run(){
			try{
				JSONObject resu = kiServer.update_get(localVersion);
				if (resu != null) {
					if (resu.has("error")) {
						Message msg = new Message();
						msg.what = UPDATA_NONEED;
						updatehandler.sendMessage(msg);
						return;
					} else {
						if (resu.has("result")) {
							String result = resu.getString("result");
							JSONObject ob = new JSONObject(result);
							downurl = ob.getString("verData");
							verName = ob.getString("verName");
							update_desc = ob.getString("verDesc");
							// The message is obtained from handler, but sendMessage sets its
							// target to updatehandler, so updatehandler receives it.
							Message msg = handler.obtainMessage(UPDATA_CLIENT, verName);
							updatehandler.sendMessage(msg);
							return;
						} else {
							return;
						}
						
					}
				} else {
					Message msg = new Message();
					msg.what = GET_UNDATAINFO_ERROR;
					updatehandler.sendMessage(msg);
				}
			}catch(Exception e){
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				updatehandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns true only if the archive parses, carries signatures, names this app's own package,
	 * and has a signature array equal element by element to the installed package's. Any other
	 * case returns false.
	 */
	private boolean hasAppSignature(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Hands the file to the system's package installer through a VIEW intent with the APK MIME
	 * type.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive"); 
		startActivity(intent);
	}


	/**
	 * No update and a failed check lead the same way: bindThread when the service is remote,
	 * otherwise direct polling. An available update stops the loading dialog and prompts first.
	 */
	Handler updatehandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case UPDATA_NONEED:
				if(KIRouterService.isRemote()){
					bindThread();
				}else{
					startPolling();	
				}
				break;
			case UPDATA_CLIENT:
				NetworkUtils.stopProgressDialog();
				String verName = msg.obj.toString();
				showUpdataDialog();
				break;
			case GET_UNDATAINFO_ERROR:
				if(KIRouterService.isRemote()){
					bindThread();
				}else{
					startPolling();	
				}
				break;
			case DOWN_ERROR:
				NetworkUtils.toast(context,R.string.update_download_error, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
		
	};
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The add dialog is dismissed, and the status poller ends.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// destroyed is set before the interrupt, so the woken loop exits instead of polling once
		// more.
		destroyed = true;
		if (poller != null) {
			poller.interrupt();
		}
	}
}
