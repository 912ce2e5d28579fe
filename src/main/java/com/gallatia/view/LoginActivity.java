/*
 * Drives the app's entry screen, in which one layout holds a guide panel, a login panel, a
 * four-step registration panel and a four-step password-reset panel, and the code moves between
 * them only by toggling visibility. onClick checks the input on the main thread, then starts
 * worker threads that call the KIServerServices server, look for a router on the local network or
 * download a picture code. Each worker reports by posting a numbered Message to handler, which
 * updates views, saves credentials or opens MainActivity_. init chooses between a LAN router login
 * through lanLoginTask, a default-account LAN login and a cloud login with a router-token
 * fallback. Fields such as yhm, password, host, r_session, userId, picId, jishi and timer are
 * written by workers and read by the handler, and SharedPreferences files keep the session, remote
 * flag and credentials between launches. onCreate must call login_lan before anything calls init,
 * because init starts lanLoginTask.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.sdk.util.Mime_type;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.router.services.RouterService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.utils.ProgressDialog;
import com.renvibex.chosecountry.country.CountryActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 登陆界面
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private CharSequence temp;
	LinearLayout layout_index, layout_login, layout_regist, layout_safe;// 引导页，登陆页，注册页，修改密码页
	Button btn_login_cust;// 以客户身份登陆
	Button btn_login_lg;// 登陆
	Button btn_reg_code;// 获取注册验证码到注册界面
	Button btn_reg_next;// 注册界面下一步（即等验证码书写完毕后的那个下一步）跳转到设置密码界面
	Button btn_reg_region;// 注册
	Button btn_reg_susscess;// 注册成功返回登陆界面
	Button btn_safe_next3;// 设置新密码界面下一步，提交至后台
	Button btn_safe_getcode;// 忘记密码界面获取验证码
	/**
	 * The static flags below are overwritten from the launching Intent's extras on every non-first
	 * onCreate. onCreate then acts on at most one of them, checking tuichu, lan_error, nolan,
	 * first_notlan and password_error in that order.
	 */
	public static boolean tuichu = false;// 退出系统
	public static boolean nolan = false;// 网络并未产生改变
	public static boolean first_notlan = false;// 第一次进入程序时就没有网络时
	static boolean password_error = false;// 退出后修改密码在重新登陆
	static boolean lan_error = false;// 网络DHCP出错，请重新登陆
	/**
	 * Key read by isFirstEnter from the preferences file named below. Any stored value other than
	 * "false" (case ignored), including an absent key, counts as a first launch.
	 */
	private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
	private static final String SHAREDPREFERENCES_NAME = "my_pref";
	Context context;
	EditText editText_reg_code;// 点击获取验证码输入的验证码
	EditText editText_reg_userPass;// 注册账号
	EditText editText_reg_userPhone;// 注册手机号
	TextView editText_reg_quhao;// 国家区号
	EditText et_password;// 密码
	EditText et_yonghuming;// 用户名
	EditText editText_safe_userPass;// 修改密码界面的注册账号
	EditText editText_safe_userPhone;// 修改密码界面的注册手机号
	EditText editText_safe_code;// 修改密码界面获取验证码输入的验证码
	EditText editText_safe_password;// 设置新密码
	EditText editText_safe_password2;// 重复新密码
	EditText editText_reg_inputpassword;// 注册提交时设置密码
	EditText editText_reg_inputpassword2;// 注册提交时重复密码
	TextView text_reg_inputCode, text_reg_inputPassword, text_reg_inputPhone,
			text_reg_title, text_safe_inputPhone, text_safe_inputCode,
			text_safe_inputPass, text_safe_title;
	LinearLayout layout_regtemp1, layout_regtemp2, layout_regtemp3,
			layout_regtemp4, layout_safe_phone, layout_safe_code,
			layout_safe_pass, layout_safe_susscess;
	/**
	 * Holds person_name and person_password. They are written after a successful cloud login and
	 * copied back into the login fields after a logout or a LAN error.
	 */
	SharedPreferences person;
	/**
	 * Cleared when tuichu is set. While it holds a "password" key, the default onCreate branch
	 * logs in automatically.
	 */
	SharedPreferences share;// 保存登录界面用户名与密码
	// 网络服务
	KIServerServices kiServer = new KIServerServicesImpl();
	RelativeLayout rl_choose_qh, rl_login_help;// 区号选择框、登录帮助
	RelativeLayout error1, error2, error3, error4;// 注册界面手机号、账号、验证码、密码输入错误提示
	RelativeLayout rl_safe_error1, rl_safe_error2, rl_safe_error3,
			rl_safe_error4;
	ImageView im_piccode, im_password_show1, im_password_show2,
			im_safepassword_show1, im_safepassword_show2;
	/**
	 * Persisted to sess under "isRemote" each time a login path decides it.
	 */
	boolean isRemote = false;// 可以判断现在是远程还是局域网的状态 如果是true为远程
	/**
	 * Loaded from sess under "tiyan", defaulting to true, and passed as the flag argument of most
	 * Log.writeLogInfo calls.
	 */
	boolean tiyan = true;// true为体验者状态，false为正式登录者状态
	/**
	 * Taken from the Intent extra "qiehuan". When set, the default branch opens the registration
	 * panel instead of attempting an automatic login.
	 */
	boolean qiehuan = false;// 进入时直接显示注册界面
	/**
	 * Each of these four flags tracks one eye icon. true means the matching password field
	 * currently shows plain text.
	 */
	boolean showOneFirst = false;// true的时候显示密码
	boolean showTwoFirst = false;// true的时候显示密码
	boolean safeshowOne = false;
	boolean safeshowTwo = false;
	ImageView im_safe_piccode;// 修改密码界面的验证码
	Resources resource;
	ProgressDialog progressDialog;
	/**
	 * Built by login_lan and still null until then, so new Thread(lanLoginTask) must not run
	 * earlier.
	 */
	Runnable lanLoginTask;
	/**
	 * Address of the first router found by discovery. It is passed to MainActivity_ as the "host"
	 * extra.
	 */
	String host;
	/**
	 * Router session taken from a router_login or router_gen_token reply and handed to
	 * MainActivity_.
	 */
	String r_session;
	/**
	 * Assigned on the main thread just before a worker starts, then read by that worker.
	 * lanLoginTask therefore sees whatever values were set last.
	 */
	String password;// 登陆界面密码以及注册界面提交时的密码
	String quhao;// 注册界面国家区号
	String yhm;// 登陆用户名以及注册界面手机号
	String imei;
	/**
	 * Overwritten by every picture-code fetch, so the registration and reset checks send the id of
	 * the most recently shown image.
	 */
	String picId;// 服务器返回的图形验证码id，在注册检测手机号是否注册时使用
	/**
	 * Result of NetworkUtils.isNetworkAvailable2. In init, 0 stops the login and -1 selects the
	 * default-account LAN path.
	 */
	int network;
	String userId, sessionid, sysid;
	/**
	 * sess is the "lan_session" file, which holds tiyan, isRemote, userId, sessionid and sysid. sp
	 * is the "session" file.
	 */
	SharedPreferences sess, sp;
	/**
	 * Seconds left in a code countdown. The registration and reset countdowns share this field and
	 * the timer below.
	 */
	int jishi;// 倒计时显示的时间
	/**
	 * Created anew for each countdown and cancelled by whichever countdown handler receives 0.
	 */
	private Timer timer;
	/**
	 * 1 when registration was opened from the guide panel and 2 when opened from the login panel.
	 * backHandle uses it to decide where leaving step one returns to.
	 */
	Integer reg_from = 1;// 用以标志注册是从哪个界面跳转过来的

	// 验证码发送时的倒计时
	private Handler shandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// 更新界面
			if (msg.what == 0) {
				btn_reg_code.setEnabled(true);
				btn_reg_code.setText(context.getResources().getString(
						R.string.login_cxfs));
				// Stops the TimerTask once 0 arrives. Without this, the task would keep posting
				// -1, -2 and so on, the else branch would keep the button disabled, and it would
				// show negative counts.
				timer.cancel();
			} else {
				btn_reg_code.setEnabled(false);
				btn_reg_code.setText(msg.what
						+ context.getResources().getString(R.string.shebei_time_s));
			}
		};
	};

	// 忘记密码的验证码倒计时
	private Handler wjhandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// 更新界面
			if (msg.what == 0) {
				btn_safe_getcode.setEnabled(true);
				btn_safe_getcode.setText(context.getResources().getString(
						R.string.login_cxfs));
				timer.cancel();
			} else {
				btn_safe_getcode.setEnabled(false);
				btn_safe_getcode.setText(msg.what
						+ context.getResources().getString(R.string.shebei_time_s));
			}
		};
	};
	/**
	 * The only what value that mHandler acts on. onCreate posts it on a first launch.
	 */
	private static final int SWITCH_YINDAOACTIVITY = 1000;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. Every worker
	 * thread reports here, using msg.what to pick the outcome and, for some codes, msg.obj to
	 * carry a reply.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// 远程登陆业务成功，跳转到主界面执行相关操作
			case 11:
				NetworkUtils.stopProgressDialog();
				Intent it2 = new Intent(LoginActivity.this, MainActivity_.class);
				it2.putExtra("host", host);
				it2.putExtra("r_session", r_session);
				it2.putExtra("userId", userId);
				it2.putExtra("sessionid", sessionid);
				LoginActivity.this.startActivity(it2);
				finish();
				break;

			// Posted when a server or router call returned null.
			case 7:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(LoginActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT);
				break;

			// 第一次进入程序无网络时进行提示
			case 22:
				AlertDialog dialog = new AlertDialog.Builder(context).create();
				View views = LayoutInflater.from(context).inflate(
						R.layout.dialog_error2, null);
				dialog.setView(views);
				Window window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				dialog.show();
				break;

			// Shows the same data-error toast as case 7.
			case 0:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(LoginActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT);
				break;
			// 注册结果
			case 1:
				NetworkUtils.stopProgressDialog();
				JSONObject json2;
				String zc = msg.obj.toString();
				try {
					json2 = new JSONObject(zc.toString());
					if (json2.has("error")) {
						int error = json2.getInt("error");
						if (error == 303) {
							NetworkUtils.toast(LoginActivity.this, R.string.login_zcphonenumerror, Toast.LENGTH_SHORT);
						} else if (error == 304) {
							NetworkUtils.toast(LoginActivity.this, R.string.login_zcphonenumcannot, Toast.LENGTH_SHORT);
						} else if (error == 307) {
							NetworkUtils.toast(LoginActivity.this, R.string.login_passworderror, Toast.LENGTH_SHORT);
						} else if (error == 305) {
							NetworkUtils.toast(LoginActivity.this, R.string.login_codeerror, Toast.LENGTH_SHORT);
						}
					} else {
						text_reg_title.setText(resource.getString(R.string.reg_title_reg));
						text_reg_inputCode.setTextColor(resource.getColorStateList(R.color.reg_temp));
						text_reg_inputPhone.setTextColor(resource.getColorStateList(R.color.reg_temp));
						text_reg_inputPassword.setTextColor(resource.getColorStateList(R.color.reg_temp));
						layout_regtemp1.setVisibility(View.GONE);
						layout_regtemp2.setVisibility(View.GONE);
						layout_regtemp3.setVisibility(View.GONE);
						layout_regtemp4.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// 登陆成功后，跳转到主界面
			case 3:
				NetworkUtils.stopProgressDialog();
				msg.obj.toString();
				share.edit()
						.putString("password", et_password.getText().toString())
						.commit();
				share.edit()
						.putString("yonghuming",
								et_yonghuming.getText().toString()).commit();

				Intent it = new Intent(LoginActivity.this, MainActivity_.class);
				it.putExtra("host", host);
				it.putExtra("r_session", r_session);
				it.putExtra("userId", userId);
				it.putExtra("sessionid", sessionid);
				LoginActivity.this.startActivity(it);
				finish();
				break;

			// 局域网内未发现路由器时的提示
			case 4:
				NetworkUtils.stopProgressDialog();
				msg.obj.toString();
				AlertDialog dialog2 = new AlertDialog.Builder(context).create();
				View views2 = LayoutInflater.from(context).inflate(
						R.layout.dialog_error2, null);
				dialog2.setView(views2);
				Window window2 = dialog2.getWindow();
				window2.setGravity(Gravity.BOTTOM);
				dialog2.show();
				break;

			// 局域网登陆返回错误码
			case 5:
				NetworkUtils.stopProgressDialog();
				String error1 = msg.obj.toString();
				String er = Mime_type.get_error(error1);
				NetworkUtils.toast2(LoginActivity.this, er, Toast.LENGTH_SHORT);
				break;

			// 保存用户名与密码
			case 6:
				NetworkUtils.stopProgressDialog();
				share.edit().putString("password", password).commit();
				share.edit().putString("yonghuming", yhm).commit();
				break;

			// 登陆失败
			case 8:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(LoginActivity.this, R.string.dl_error, Toast.LENGTH_SHORT);
				break;

			// 重置密码返回结果
			case 9:
				JSONObject json_reset = (JSONObject) msg.obj;
				try {
					if (json_reset.has("result")) {
						text_safe_inputCode.setTextColor(resource.getColorStateList(R.color.reg_temp));
						text_safe_inputPhone.setTextColor(resource.getColorStateList(R.color.reg_temp));
						text_safe_inputPass.setTextColor(resource.getColorStateList(R.color.reg_temp));
						layout_safe_phone.setVisibility(View.GONE);
						layout_safe_code.setVisibility(View.GONE);
						layout_safe_pass.setVisibility(View.GONE);
						layout_safe_susscess.setVisibility(View.VISIBLE);
					} else {
						if (json_reset.has("error") && json_reset.getInt("error") == 305) {
							NetworkUtils.toast(context, R.string.login_code_error, Toast.LENGTH_SHORT);
						} else {
							NetworkUtils.toast(context, R.string.login_pw_error, Toast.LENGTH_SHORT);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// Posted when getRegCode answers error 304. It re-enables btn_reg_code so the user can
			// correct the number and ask again.
			case 10:
				NetworkUtils.toast(context, R.string.login_phonenum_error, Toast.LENGTH_SHORT);
				btn_reg_code.setEnabled(true);
				break;

			// 验证码没有发出: its button (obj) may ask again
			case 23:
				((Button) msg.obj).setEnabled(true);
				break;

			// Posted by the router-token fallback when the router returned an error or no device
			// was found. It shows the dialog_error1 bottom dialog.
			case 12:
				NetworkUtils.stopProgressDialog();
				AlertDialog dialog1 = new AlertDialog.Builder(context).create();
				View views1 = LayoutInflater.from(context).inflate(
						R.layout.dialog_error1, null);
				dialog1.setView(views1);
				Window window1 = dialog1.getWindow();
				window1.setGravity(Gravity.BOTTOM);
				dialog1.show();
				break;

			// 注册时检测手机号是否注册
			case 13:
				NetworkUtils.stopProgressDialog();
				JSONObject json_checkReg = (JSONObject) msg.obj;
				try {
					if (json_checkReg.getInt("result") == 373) {
						text_reg_title
								.setText(resource.getString(R.string.reg_title_reg));
						text_reg_inputCode.setTextColor(resource
								.getColorStateList(R.color.reg_temp_on));
						text_reg_inputPhone.setTextColor(resource
								.getColorStateList(R.color.reg_temp));
						text_reg_inputPassword.setTextColor(resource
								.getColorStateList(R.color.reg_temp));
						layout_regtemp1.setVisibility(View.GONE);
						layout_regtemp2.setVisibility(View.VISIBLE);
					} else {
						if (json_checkReg.getInt("result") == 304) {
							NetworkUtils.toast(LoginActivity.this, R.string.login_phonenum_error, Toast.LENGTH_SHORT);
						} else if (json_checkReg.getInt("result") == 377) {
							NetworkUtils.toast(LoginActivity.this, R.string.regist_piccode_error, Toast.LENGTH_SHORT);
						} else if (json_checkReg.getInt("result") == 378) {
							NetworkUtils.toast(LoginActivity.this, R.string.regist_piccode_old, Toast.LENGTH_SHORT);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// Shared by both flows when checkCode returned null or an error.
			case 14:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(LoginActivity.this, R.string.login_code_error, Toast.LENGTH_SHORT);
				break;

			// 忘记密码时检测手机号是否注册
			case 15:
				NetworkUtils.stopProgressDialog();
				JSONObject json_safe_checkReg = (JSONObject) msg.obj;
				try {
					if (json_safe_checkReg.has("result")) {
						if (json_safe_checkReg.getInt("result") == 373) {
							NetworkUtils.toast(LoginActivity.this, R.string.login_phonenum_notzc, Toast.LENGTH_SHORT);
						} else if (json_safe_checkReg.getInt("result") == 377) {
							NetworkUtils.toast(LoginActivity.this, R.string.regist_piccode_error, Toast.LENGTH_SHORT);
						} else if (json_safe_checkReg.getInt("result") == 378) {
							NetworkUtils.toast(LoginActivity.this, R.string.regist_piccode_old, Toast.LENGTH_SHORT);
						} else {
							text_safe_inputCode.setTextColor(resource
									.getColorStateList(R.color.reg_temp_on));
							text_safe_inputPhone.setTextColor(resource
									.getColorStateList(R.color.reg_temp));
							layout_safe_phone.setVisibility(View.GONE);
							layout_safe_code.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// 设置新密码的界面
			case 18:
				NetworkUtils.stopProgressDialog();
				text_safe_title.setText(resource.getString(R.string.setPass));
				text_safe_inputPass.setTextColor(resource
						.getColorStateList(R.color.reg_temp_on));
				text_safe_inputCode.setTextColor(resource
						.getColorStateList(R.color.reg_temp));
				layout_safe_code.setVisibility(View.GONE);
				layout_safe_pass.setVisibility(View.VISIBLE);
				break;

			// Moves registration from the SMS-code step to the password step (layout_regtemp3).
			case 19:
				NetworkUtils.stopProgressDialog();
				text_reg_title.setText(resource.getString(R.string.reg_title_reg));
				text_reg_inputCode.setTextColor(resource
						.getColorStateList(R.color.reg_temp));
				text_reg_inputPhone.setTextColor(resource
						.getColorStateList(R.color.reg_temp));
				text_reg_inputPassword.setTextColor(resource
						.getColorStateList(R.color.reg_temp_on));
				layout_regtemp1.setVisibility(View.GONE);
				layout_regtemp2.setVisibility(View.GONE);
				layout_regtemp3.setVisibility(View.VISIBLE);
				break;

			// obj is a bitmap from getUrlImage. It can be null when the download failed.
			case 20: {
				Bitmap myimg = (Bitmap) msg.obj;
				im_piccode.setImageBitmap(myimg);
			}
				break;
			case 21: {
				Bitmap myimg = (Bitmap) msg.obj;
				im_safe_piccode.setImageBitmap(myimg);
			}
				break;

			}
		}
	};

	/**
	 * Handles only SWITCH_YINDAOACTIVITY. It opens YindaoActivity and finishes this activity, so
	 * the login screen is skipped on a first launch.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SWITCH_YINDAOACTIVITY: {
				Intent mIntent = new Intent();
				mIntent.setClass(LoginActivity.this, YindaoActivity.class);
				startActivity(mIntent);
				LoginActivity.this.finish();
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 切换到远程模式
	 */
	public static RouterService changeToRemote(String userId, String deviceId,
			String sesionId) {
		// Builds a RouterServiceImpl bound to the given user, device and session, using an HTTP
		// net service.
		RouterServiceImpl rs = new RouterServiceImpl(userId, deviceId, sesionId);
		rs.setNetService(new RouterNetServiceHttpImpl());
		return rs;
	}

	/**
	 * 切换到本局域网模式
	 */
	public static RouterService changeToLocal() {
		// Builds a RouterServiceImpl with the no-argument constructor and an HTTP net service, for
		// use on the local network.
		RouterServiceImpl rs = new RouterServiceImpl();
		rs.setNetService(new RouterNetServiceHttpImpl());
		return rs;
	}

	/**
	 * Sets up the screen, then chooses a starting panel or an automatic login from the Intent
	 * extras and stored preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		context = this;
		// On a first launch, only the guide hand-off is posted. None of the views, preferences or
		// listeners below are set up in that case.
		if (isFirstEnter(this, this.getClass().getName())) {
			// Posting with no delay lets onCreate return before mHandler starts the guide activity
			// and finishes this one.
			mHandler.sendEmptyMessageDelayed(SWITCH_YINDAOACTIVITY, 0);
		} else {
			sess = getSharedPreferences("lan_session", MODE_PRIVATE);
			sp = getSharedPreferences("session", MODE_PRIVATE);
			share = getSharedPreferences("login", MODE_PRIVATE);
			person = getSharedPreferences("Person", MODE_PRIVATE);
			// Must come before the automatic init call further down, which starts lanLoginTask.
			login_lan();
			tiyan = sess.getBoolean("tiyan", true);// true为体验者状态，false为正式登录者状态
			resource = this.getBaseContext().getResources();
			layout_index = (LinearLayout) findViewById(R.id.layout_index);
			layout_login = (LinearLayout) findViewById(R.id.layout_login);
			layout_regist = (LinearLayout) findViewById(R.id.layout_regist);
			layout_safe = (LinearLayout) findViewById(R.id.layout_safe);
			findViewById(R.id.btn_login_index).setOnClickListener(this);
			findViewById(R.id.btn_reg_index).setOnClickListener(this);
			layout_login.findViewById(R.id.btn_login_reg)
					.setOnClickListener(this);
			layout_login.findViewById(R.id.login_forgetpass)
					.setOnClickListener(this);

			rl_login_help = (RelativeLayout) layout_login
					.findViewById(R.id.rl_login_help);// 登录帮助
			rl_login_help.setOnClickListener(this);
			layout_regtemp1 = (LinearLayout) layout_regist
					.findViewById(R.id.layout_regtemp1);
			layout_regtemp2 = (LinearLayout) layout_regist
					.findViewById(R.id.layout_regtemp2);
			layout_regtemp3 = (LinearLayout) layout_regist
					.findViewById(R.id.layout_regtemp3);
			layout_regtemp4 = (LinearLayout) layout_regist
					.findViewById(R.id.layout_regtemp4);
			text_reg_inputCode = (TextView) layout_regist
					.findViewById(R.id.text_reg_inputCode);
			text_reg_inputPhone = (TextView) layout_regist
					.findViewById(R.id.text_reg_inputPhone);
			text_reg_inputPassword = (TextView) layout_regist
					.findViewById(R.id.text_reg_inputpassword);
			text_reg_title = (TextView) layout_regist
					.findViewById(R.id.text_reg_title);
			editText_reg_code = (EditText) layout_regist
					.findViewById(R.id.editText_reg_code);
			editText_reg_userPass = (EditText) layout_regist
					.findViewById(R.id.editText_reg_userPass);
			editText_reg_userPhone = (EditText) layout_regist
					.findViewById(R.id.editText_reg_userPhone);
			editText_reg_quhao = (TextView) layout_regist
					.findViewById(R.id.editText_reg_quhao);
			rl_choose_qh = (RelativeLayout) layout_regist
					.findViewById(R.id.rl_choose_qh); // 选择国家区号
			rl_choose_qh.setOnClickListener(this);
			btn_reg_next = (Button) layout_regist
					.findViewById(R.id.btn_reg_next2);
			btn_reg_region = (Button) layout_regist
					.findViewById(R.id.btn_reg_zhuce);
			btn_reg_code = (Button) layout_regist.findViewById(R.id.btn_reg);
			im_piccode = (ImageView) layout_regist.findViewById(R.id.im_piccode);
			im_piccode.setOnClickListener(this);
			im_password_show1 = (ImageView) layout_regist.findViewById(R.id.im_password_show1);
			im_password_show1.setOnClickListener(this);
			im_password_show2 = (ImageView) layout_regist.findViewById(R.id.im_password_show2);
			im_password_show2.setOnClickListener(this);
			error1 = (RelativeLayout) layout_regist.findViewById(R.id.rl_error1);
			error2 = (RelativeLayout) layout_regist.findViewById(R.id.rl_error2);
			error3 = (RelativeLayout) layout_regist.findViewById(R.id.rl_error3);
			error4 = (RelativeLayout) layout_regist.findViewById(R.id.rl_error4);
			editText_reg_inputpassword = (EditText) layout_regist
					.findViewById(R.id.editText_reg_inputpassword);
			editText_reg_inputpassword2 = (EditText) layout_regist
					.findViewById(R.id.editText_reg_inputpassword2);
			btn_reg_susscess = (Button) layout_regist
					.findViewById(R.id.btn_reg_susscess);
			btn_reg_susscess.setOnClickListener(this);
			layout_regist.findViewById(R.id.btn_reg_next).setOnClickListener(
					this);
			layout_regist.findViewById(R.id.btn_reg_next2).setOnClickListener(
					this);
			layout_regist.findViewById(R.id.layout_reg_back).setOnClickListener(
					this);
			layout_regist.findViewById(R.id.btn_reg_back).setOnClickListener(
					this);
			layout_regist.findViewById(R.id.btn_reg).setOnClickListener(this);
			layout_safe_phone = (LinearLayout) layout_safe
					.findViewById(R.id.layout_safe_phone);
			layout_safe_code = (LinearLayout) layout_safe
					.findViewById(R.id.layout_safe_code);
			layout_safe_pass = (LinearLayout) layout_safe
					.findViewById(R.id.layout_safe_pass);
			layout_safe_susscess = (LinearLayout) layout_safe
					.findViewById(R.id.layout_safe_susscess);
			text_safe_inputPhone = (TextView) layout_safe
					.findViewById(R.id.text_safe_inputPhone);
			text_safe_inputCode = (TextView) layout_safe
					.findViewById(R.id.text_safe_inputCode);
			text_safe_inputPass = (TextView) layout_safe
					.findViewById(R.id.text_safe_inputPass);
			text_safe_title = (TextView) layout_safe
					.findViewById(R.id.text_safe_title);
			editText_safe_userPhone = (EditText) layout_safe
					.findViewById(R.id.editText_safe_userPhone);
			editText_safe_code = (EditText) layout_safe
					.findViewById(R.id.editText_safe_code);
			editText_safe_password = (EditText) layout_safe
					.findViewById(R.id.editText_safe_password);
			editText_safe_password2 = (EditText) layout_safe
					.findViewById(R.id.editText_safe_password2);
			btn_safe_getcode = (Button) layout_safe
					.findViewById(R.id.btn_safe_getcode);
			btn_safe_next3 = (Button) layout_safe.findViewById(R.id.btn_safe_next3);
			btn_safe_next3.setOnClickListener(this);
			im_safepassword_show1 = (ImageView) layout_safe.findViewById(R.id.im_safepassword_show1);
			im_safepassword_show2 = (ImageView) layout_safe.findViewById(R.id.im_safepassword_show2);
			im_safepassword_show1.setOnClickListener(this);
			im_safepassword_show2.setOnClickListener(this);
			rl_safe_error1 = (RelativeLayout) layout_safe.findViewById(R.id.rl_safe_error1);
			rl_safe_error2 = (RelativeLayout) layout_safe.findViewById(R.id.rl_safe_error2);
			rl_safe_error3 = (RelativeLayout) layout_safe.findViewById(R.id.rl_safe_error3);
			rl_safe_error4 = (RelativeLayout) layout_safe.findViewById(R.id.rl_safe_error4);
			editText_safe_userPass = (EditText) layout_safe.findViewById(R.id.editText_safe_userPass);
			im_safe_piccode = (ImageView) layout_safe.findViewById(R.id.im_safe_piccode);
			im_safe_piccode.setOnClickListener(this);
			et_yonghuming = (EditText) layout_login.findViewById(R.id.editText_userName);
			et_password = (EditText) layout_login.findViewById(R.id.editText_password);
			btn_login_lg = (Button) layout_login.findViewById(R.id.btn_login_lg);
			btn_login_cust = (Button) layout_login.findViewById(R.id.btn_login_cust);
			// The extras are read into the static flags on every launch, so a value left over from
			// an earlier launch is replaced, with false when the extra is absent.
			Intent it = getIntent();
			tuichu = it.getBooleanExtra("tuichu", false);
			qiehuan = it.getBooleanExtra("qiehuan", false);
			nolan = it.getBooleanExtra("nolan", false);
			first_notlan = it.getBooleanExtra("first_notlan", false);
			password_error = it.getBooleanExtra("password_error", false);
			lan_error = it.getBooleanExtra("lan_error", false);
			// Fills the login fields from share when a password is stored. The tuichu and
			// lan_error branches may then overwrite them from person.
			if (!share.getString("password", "").equals("")) {
				et_yonghuming.setText(share.getString("yonghuming", ""));
				et_password.setText(share.getString("password", ""));
			}
			layout_safe.findViewById(R.id.btn_safe_next1).setOnClickListener(this);
			layout_safe.findViewById(R.id.btn_safe_next2).setOnClickListener(this);
			layout_safe.findViewById(R.id.btn_safe_submit).setOnClickListener(this);
			layout_safe.findViewById(R.id.layout_safe_back).setOnClickListener(this);
			layout_safe.findViewById(R.id.btn_safe_back).setOnClickListener(this);
			btn_login_lg.setOnClickListener(this);
			btn_login_cust.setOnClickListener(this);
			btn_reg_region.setOnClickListener(this);
			btn_safe_getcode.setOnClickListener(this);

			// Only one branch runs. Example: an Intent with both tuichu and password_error set
			// takes only the tuichu branch.
			if (tuichu) {
				// Clearing share removes the stored password, so later launches no longer log in
				// automatically until a login saves it again.
				share.edit().clear().commit();
				layout_index.setVisibility(View.GONE);
				layout_login.setVisibility(View.VISIBLE);

				if (!person.getString("person_name", "").equals("")) {
					et_yonghuming.setText(person.getString("person_name", ""));
					et_password.setText(person.getString("person_password", ""));
				}
				btn_login_lg.setEnabled(true);
			} else if (lan_error) {
				layout_index.setVisibility(View.GONE);
				layout_login.setVisibility(View.VISIBLE);
				if (!person.getString("person_name", "").equals("")) {
					et_yonghuming.setText(person.getString("person_name", ""));
					et_password.setText(person.getString("person_password", ""));
				}
				btn_login_lg.setEnabled(true);
				NetworkUtils.toast(LoginActivity.this,
						R.string.toast_net_null, Toast.LENGTH_SHORT);
			} else if (nolan) {
				btn_login_lg.setEnabled(true);
			} else if (first_notlan) {
				btn_login_lg.setEnabled(true);
			} else if (password_error) {
				layout_index.setVisibility(View.GONE);
				layout_login.setVisibility(View.VISIBLE);
				btn_login_lg.setEnabled(true);
				et_yonghuming.setText("gallatia");
				NetworkUtils.toast(context, R.string.dl_error, Toast.LENGTH_SHORT);
			} else {
				// Only this default branch calls addListener. The text watchers and their hint
				// hiding are absent when any of the flags above was set.
				if (qiehuan) {
					layout_index.setVisibility(View.GONE);
					layout_login.setVisibility(View.GONE);
					layout_regist.setVisibility(View.VISIBLE);
				} else {
					// The automatic login runs init with the field text restored from share just
					// above.
					if (share.contains("password")) { // share中存有密码时自动登陆
						init();
					}
				}
				// Enables the login button at once when a password was restored. Otherwise the
				// et_password watcher enables it later.
				if (!TextUtils.isEmpty(et_password.getText().toString())) {
					btn_login_lg.setEnabled(true);
				}
				addListener();
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reg_back:
			backHandle();
			break;
		case R.id.btn_login_index: // 引导页到登录
			layout_index.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			// The first_notlan and nolan checks are independent, so when both flags are true, two
			// dialogs are posted.
			if (first_notlan) {// 如果第一次进入系统就没有网络需要toast一个提示
				Message message = handler.obtainMessage(22);
				handler.sendMessage(message);
			}
			if (nolan) {
				Message message = handler.obtainMessage(22);
				handler.sendMessage(message);
			}
			Log.writeLogInfo(context, true, 0);
			break;

		// Opens registration from the guide panel. The worker asks picCode for an id, downloads
		// that picture into a bitmap and posts it as message 20 for im_piccode. A null reply or
		// one without "result" is only logged.
		case R.id.btn_reg_index: // 引导页到注册
			reg_from = 1;
			layout_index.setVisibility(View.GONE);
			layout_regist.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					JSONObject json_pic = kiServer.picCode();
					if (json_pic != null && json_pic.has("result")) {
						try {
							picId = json_pic.getString("result");
							Bitmap img = getUrlImage("http://www.captcha.example/front/picCodeFront?picCodeId="
									+ picId);
							Message message = handler.obtainMessage(20, img);
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		// Every login path goes through init, including the automatic one in onCreate.
		case R.id.btn_login_lg: // 登录到主界面
			init();
			break;

		// Same picture-code fetch as the guide case. reg_from 2 makes backHandle return to the
		// login panel.
		case R.id.btn_login_reg://注册页面
			reg_from = 2;
			layout_login.setVisibility(View.GONE);
			layout_regist.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					// 获取图片验证码
					JSONObject json_pic = kiServer.picCode();
					if (json_pic != null && json_pic.has("result")) {
						try {
							picId = json_pic.getString("result");
							Bitmap img = getUrlImage("http://www.captcha.example/front/picCodeFront?picCodeId="
									+ picId);
							Message message = handler.obtainMessage(20, img);
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.btn_login_cust: // 以客户身份登陆
			// Opens YoukeActivity without finishing this activity.
			Intent itent = new Intent(this, YoukeActivity.class);
			startActivity(itent);
			Log.writeLogInfo(context, tiyan, 0);
			break;

		// Opens the reset panel and fetches a picture code. It is posted as message 21 so that it
		// lands in im_safe_piccode.
		case R.id.login_forgetpass://忘记密码
			layout_login.setVisibility(View.GONE);
			layout_safe.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					JSONObject json_pic = kiServer.picCode();
					if (json_pic != null && json_pic.has("result")) {
						try {
							picId = json_pic.getString("result");
							Bitmap img = getUrlImage("http://www.captcha.example/front/picCodeFront?picCodeId="
									+ picId);
							Message message = handler.obtainMessage(21, img);
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.rl_login_help://登录帮助
			Intent it_tohelp = new Intent(this, HelpActivity_.class);
			startActivity(it_tohelp);
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.layout_reg_back:
			backHandle();
			break;

		// 选择国别
		case R.id.rl_choose_qh:
			// Request code 12 is the one that onActivityResult matches to fill the area-code text.
			Intent intent = new Intent();
			intent.setClass(this, CountryActivity.class);
			startActivityForResult(intent, 12);
			Log.writeLogInfo(context, tiyan, 0);
			break;

		// 图形验证码的点击事件
		case R.id.im_piccode:
			// Tapping the picture replaces picId and the image with a new code.
			new Thread(new Runnable() {
				public void run() {
					JSONObject json_pic = kiServer.picCode();
					if (json_pic != null && json_pic.has("result")) {
						try {
							picId = json_pic.getString("result");
							Bitmap img = getUrlImage("http://www.captcha.example/front/picCodeFront?picCodeId="
									+ picId);
							Message message = handler.obtainMessage(20, img);
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.writeLogInfo(context, tiyan, 2);
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		// Checks the phone number and editText_reg_userPass, then asks the server whether this
		// number can register, sending picId with editText_reg_userPass's text.
		case R.id.btn_reg_next:// 注册界面下一步按钮，跳转到下一个界面
			if (TextUtils.isEmpty(editText_reg_userPhone.getText().toString())) {
				NetworkUtils.toast(this, R.string.toast_yhm_null, Toast.LENGTH_SHORT);
				break;
			} else if (TextUtils.isEmpty(editText_reg_userPass.getText()
					.toString())) {
				error2.setVisibility(View.VISIBLE);
				break;
			}
			// The area code is the text after the last "+", taken from the field or from its hint
			// when the field is empty. Example: "Name+44" gives "44". With no "+", lastIndexOf
			// returns -1, so the whole string is kept.
			if (TextUtils.isEmpty(editText_reg_quhao.getText().toString())) {
				String ed_reg_quhao = editText_reg_quhao.getHint().toString();
				quhao = ed_reg_quhao.substring(
						ed_reg_quhao.lastIndexOf("+") + 1,
						ed_reg_quhao.length());
			} else {
				String ed_reg_quhao = editText_reg_quhao.getText().toString();
				quhao = ed_reg_quhao.substring(
						ed_reg_quhao.lastIndexOf("+") + 1,
						ed_reg_quhao.length());
			}
			NetworkUtils.startProgressDialog(R.string.progress_send, context);
			// 检查这个手机号可以进行注册
			new Thread(new Runnable() {
				public void run() {
					JSONObject json_checkReg = kiServer.checkMobleIsReg(
							quhao, editText_reg_userPhone.getText().toString(),
							picId, editText_reg_userPass.getText().toString());
					// A null reply only logs and posts no message to handler.
					if (json_checkReg != null) {
						Message message = handler.obtainMessage(13,
								json_checkReg);
						handler.sendMessage(message);
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		// 点击获取验证码的功能逻辑
		case R.id.btn_reg:
			// Disabled before the request so that repeated taps cannot start a second one. The
			// countdown or a failure message re-enables it.
			btn_reg_code.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					// The registration flow passes 0 as the last argument, while the reset flow
					// passes 1.
					JSONObject json_getcode = kiServer.getRegCode(
							editText_reg_userPhone.getText().toString(), 0, 0);
					if (json_getcode != null) {
						if (!json_getcode.has("error")) {
							// jishi counts down from 60 with one message per second, the first
							// sent at once. See shandler for how 0 ends the countdown.
							jishi = 60;
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									shandler.sendEmptyMessage(jishi--);

								}
							}, 0, 1000);
						} else {
							try {
								// Error 304 gets the phone-number toast through case 10. Any other
								// error just re-enables the button through case 23.
								if (json_getcode.has("error") &&json_getcode.getInt("error") == 304) {
									   Message message3 = handler.obtainMessage(10);
									   handler.sendMessage(message3);
								} else {
									Message message = handler.obtainMessage(23, btn_reg_code);
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.writeLogInfo(context, tiyan, 2);
							}
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
						Message message = handler.obtainMessage(23, btn_reg_code);
						handler.sendMessage(message);
					}

				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;
		// 点击下一步进行验证码的验证
		case R.id.btn_reg_next2:
			// An empty code only shows the error3 hint. No request is sent.
			if (TextUtils.isEmpty(editText_reg_code.getText().toString())) {
				error3.setVisibility(View.VISIBLE);
			} else {
				NetworkUtils.startProgressDialog(R.string.progress_send, context);
				new Thread(new Runnable() {
					public void run() {
						JSONObject json_checkCode = kiServer.checkCode(
								editText_reg_userPhone.getText().toString(),
								editText_reg_code.getText().toString());
						if (json_checkCode != null
								&& !json_checkCode.has("error")) {
							Message message = handler.obtainMessage(19);
							handler.sendMessage(message);
						} else {
							Message message = handler.obtainMessage(14);
							handler.sendMessage(message);
						}
					};
				}).start();
				Log.writeLogInfo(context, tiyan, 0);
			}
			break;

		// 点击查看密码按钮
		case R.id.im_password_show1:
			// Each tap switches the first registration password field between plain text and
			// masked text and swaps the eye icon. The second icon and the two reset icons below
			// work the same way.
			if (!showOneFirst) {
				im_password_show1.setImageResource(R.drawable.pass);
				showOneFirst = true;
				editText_reg_inputpassword
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else if (showOneFirst) {
				im_password_show1.setImageResource(R.drawable.b_pass);
				showOneFirst = false;
				editText_reg_inputpassword
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;

		// 点击查看密码按钮
		case R.id.im_password_show2:
			if (!showTwoFirst) {
				im_password_show2.setImageResource(R.drawable.pass);
				showTwoFirst = true;
				editText_reg_inputpassword2
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else if (showTwoFirst) {
				im_password_show2.setImageResource(R.drawable.b_pass);
				showTwoFirst = false;
				editText_reg_inputpassword2
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;

		case R.id.btn_reg_zhuce:
			// Checks run in order: first password empty, then second password empty, then the two
			// passwords differ. The first failure stops the click.
			if (TextUtils.isEmpty(editText_reg_inputpassword.getText()
					.toString())) {
				NetworkUtils.toast(context, R.string.login_htpassword, Toast.LENGTH_SHORT);
				break;
			} else if (TextUtils.isEmpty(editText_reg_inputpassword2.getText()
					.toString())) {
				NetworkUtils.toast(context, R.string.tip_safe_pass2, Toast.LENGTH_SHORT);
				break;
			} else if (!editText_reg_inputpassword.getText().toString()
					.equals(editText_reg_inputpassword2.getText().toString())) {
				error4.setVisibility(View.VISIBLE);
				break;
			}
			// Reads the device id from TelephonyManager and sends it with the registration.
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();// 获取手机的imei码
			NetworkUtils.startProgressDialog(R.string.progress_register, LoginActivity.this);
			// yhm and password are set here, on the main thread, before the worker starts and
			// reads them.
			yhm = editText_reg_userPhone.getText().toString();
			password = editText_reg_inputpassword.getText().toString();
			// 在这里进行了账号密码输入的验证之后进行提交到服务器注册
			new Thread(new Runnable() {
				public void run() {
					// The chosen password is sent twice, once as each of the two password
					// arguments of regist, together with the area code from the phone step and the
					// SMS code.
					JSONObject regist_result = kiServer.regist(quhao, yhm,
							password, password, editText_reg_code.getText()
									.toString(), imei);
					if (regist_result == null) {
						Message message3 = handler.obtainMessage(7);
						handler.sendMessage(message3);
					} else {
						Message message3 = handler.obtainMessage(1, regist_result);
						handler.sendMessage(message3);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.btn_reg_susscess: // 注册成功一个按键跳转到登陆界面
			// Leaves the registration panel at its success step. backHandle's regtemp4 case does
			// the same.
			layout_login.setVisibility(View.VISIBLE);
			layout_regist.setVisibility(View.GONE);
			break;

		case R.id.layout_safe_back:
			backHandle();
			break;

		case R.id.btn_safe_back:
			backHandle();
			break;

		// 更换修改密码界面的图形验证码
		case R.id.im_safe_piccode:
			// Same refresh as im_piccode, but the bitmap goes to the reset panel through message
			// 21.
			new Thread(new Runnable() {
				public void run() {
					// 获取图片验证码
					JSONObject json_pic = kiServer.picCode();
					if (json_pic != null && json_pic.has("result")) {
						try {
							picId = json_pic.getString("result");
							Bitmap img = getUrlImage("http://www.captcha.example/front/picCodeFront?picCodeId="
									+ picId);
							Message message = handler.obtainMessage(21, img);
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.btn_safe_next1:
			// Reset step one needs the phone number and editText_safe_userPass. The check sends
			// "0" as the area code, together with the current picId.
			if (TextUtils.isEmpty(editText_safe_userPhone.getText().toString())) {
				NetworkUtils.toast(context, R.string.login_shuru_phonenum, Toast.LENGTH_SHORT);
				break;
			} else if (TextUtils.isEmpty(editText_safe_userPass.getText().toString())) {
				rl_safe_error2.setVisibility(View.VISIBLE);
				break;
			}
			new Thread(new Runnable() {
				public void run() {
					JSONObject json_checkReg = kiServer.checkMobleIsReg("0",
							editText_safe_userPhone.getText().toString(),
							picId, editText_safe_userPass.getText().toString());
					if (json_checkReg != null) {
						Message message = handler.obtainMessage(15, json_checkReg);
						handler.sendMessage(message);
					} else {
						Log.writeLogInfo(context, tiyan, 2);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.btn_safe_getcode:
			// Same disable-request-countdown sequence as btn_reg, but it drives wjhandler. Any
			// error reply, including 304, only re-enables the button.
			btn_safe_getcode.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					JSONObject json_getcode = kiServer.getRegCode(
							editText_safe_userPhone.getText().toString(), 0, 1);
					if (json_getcode != null) {
						if (!json_getcode.has("error")) {
							jishi = 60;
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									wjhandler.sendEmptyMessage(jishi--);
								}
							}, 0, 1000);
						} else {
							Log.writeLogInfo(context, tiyan, 2);
							Message message = handler.obtainMessage(23, btn_safe_getcode);
							handler.sendMessage(message);
						}
					} else {
						Log.writeLogInfo(context, tiyan, 2);
						Message message = handler.obtainMessage(23, btn_safe_getcode);
						handler.sendMessage(message);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;

		case R.id.btn_safe_next2:
			// Verifies the SMS code before showing the new-password step, which is message 18. A
			// failure posts message 14.
			if (TextUtils.isEmpty(editText_safe_code.getText().toString())) {
				rl_safe_error3.setVisibility(View.VISIBLE);
			} else {// 下一步到设置密码界面
				// 验证码是否输入正确
				NetworkUtils.startProgressDialog(R.string.progress_send, context);
				new Thread(new Runnable() {
					public void run() {
						JSONObject json_checkCode = kiServer.checkCode(
								editText_safe_userPhone.getText().toString(),
								editText_safe_code.getText().toString());
						if (json_checkCode != null
								&& !json_checkCode.has("error")) {
							Message message = handler.obtainMessage(18);
							handler.sendMessage(message);
						} else {
							Message message = handler.obtainMessage(14);
							handler.sendMessage(message);
						}
					};
				}).start();
				Log.writeLogInfo(context, tiyan, 0);
			}
			break;
		// 查看修改密码界面的密码
		case R.id.im_safepassword_show1:
			if (!safeshowOne) {
				im_safepassword_show1.setImageResource(R.drawable.pass);
				safeshowOne = true;
				editText_safe_password
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else if (safeshowOne) {
				im_safepassword_show1.setImageResource(R.drawable.b_pass);
				safeshowOne = false;
				editText_safe_password
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;

		// 查看修改密码界面的重复密码
		case R.id.im_safepassword_show2:
			if (!safeshowTwo) {
				im_safepassword_show2.setImageResource(R.drawable.pass);
				safeshowTwo = true;
				editText_safe_password2
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else if (safeshowTwo) {
				im_safepassword_show2.setImageResource(R.drawable.b_pass);
				safeshowTwo = false;
				editText_safe_password2
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;

		case R.id.btn_safe_next3:
			// Same order of checks as registration: new password empty, repeat empty, then a
			// mismatch that shows rl_safe_error4.
			if (TextUtils.isEmpty(editText_safe_password.getText().toString())) {
				NetworkUtils.toast(context, R.string.login_shuru_newpw, Toast.LENGTH_SHORT);
				break;
			} else if (TextUtils.isEmpty(editText_safe_password2.getText()
					.toString())) {
				NetworkUtils.toast(context, R.string.login_shuru_two, Toast.LENGTH_SHORT);
				break;
			} else if (!editText_safe_password
					.getText()
					.toString()
					.equals(editText_safe_password2.getText().toString())) {
				rl_safe_error4.setVisibility(View.VISIBLE);
				break;
			}

			new Thread(new Runnable() {
				public void run() {
					// Sends the phone number, the new password and the SMS code. A null reply
					// becomes message 7, and any other reply goes to case 9.
					JSONObject resetPwd_result = kiServer.resetPwd(
							editText_safe_userPhone.getText().toString(),
							editText_safe_password.getText().toString(),
							editText_safe_code.getText().toString());
					if (resetPwd_result == null) {
						Message message3 = handler.obtainMessage(7);
						handler.sendMessage(message3);
					} else {
						Message message3 = handler.obtainMessage(9, resetPwd_result);
						handler.sendMessage(message3);
					}
				};
			}).start();
			Log.writeLogInfo(context, tiyan, 0);
			break;
		case R.id.btn_safe_submit:
			// Returns from the reset success step to the login panel.
			layout_login.setVisibility(View.VISIBLE);
			layout_safe.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * While the registration or reset panel is open, the back key steps back one sub-step through
	 * backHandle instead of passing the key to the superclass. On any other panel, or for any
	 * other key, the default handling runs.
	 */
	@Override
	/**
	* 监听物理返回键按下
	*/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监听返回键
			if (layout_regist.getVisibility() == View.VISIBLE
					|| layout_safe.getVisibility() == View.VISIBLE) {
				backHandle();
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Finishes the activity and then ends the whole process.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Checks that both login fields are filled and that a network is present, then picks one of
	 * three login paths. All results come back to handler.
	 */
	public void init() {
		if (TextUtils.isEmpty(et_yonghuming.getText().toString())) {
			NetworkUtils.toast(context, R.string.toast_yhm_null, Toast.LENGTH_SHORT);
			return;
		}
		if (TextUtils.isEmpty(et_password.getText().toString())) {
			NetworkUtils.toast(this, R.string.toast_password_null, Toast.LENGTH_SHORT);
			return;
		}
		network = NetworkUtils.isNetworkAvailable2(this);
		// Network state 0 ends the login with a toast, and no worker is started.
		if (network == 0) {
			NetworkUtils.toast(this, R.string.toast_data_error, Toast.LENGTH_SHORT);
			return;
		} else if (et_yonghuming.getText().toString().toUpperCase().equals("GALLATIA")) {
			NetworkUtils.startProgressDialog(R.string.progress_logining, this);
			// 用户名为 gallatia 去局域网登陆
			KIRouterService.setAutoCheckNetOff();
			yhm = et_yonghuming.getText().toString();
			password = et_password.getText().toString();
			// lanLoginTask reads yhm and password when it runs, which is why they are assigned
			// before the thread starts.
			new Thread(lanLoginTask).start(); // 局域网登陆线程
			isRemote = false;
			sess.edit().putBoolean("isRemote", isRemote).commit();
		} else if (NetworkUtils.isNetworkAvailable2(this) == -1) {
			// 用户名不为kimax 以默认账号去局域网访问
			yhm = "gallatia";
			password = "gallatia";
			new Thread(lanLoginTask).start(); // 局域网登陆线程
			isRemote = false;
			sess.edit().putBoolean("isRemote", isRemote).commit();
		} else {
			// Cloud login, the path for every other name, with remote mode set.
			NetworkUtils.startProgressDialog(R.string.progress_logining, this);
			// 用户名不为kimax 去外网云服务登陆
			KIRouterService.setAutoCheckNetOn();
			isRemote = true;
			new Thread(new Runnable() {
				public void run() {
					JSONObject result = kiServer.login(et_yonghuming.getText().toString(), et_password.getText().toString());
					// A null cloud reply falls back to the local router. userId and sysid come
					// from sess when both are stored. Discovery uses them, and the token is the
					// md5 of userId followed by sysid, sent with router_gen_token. A non-null
					// "error" posts 12, otherwise r_session is taken and 11 is posted.
					if (result == null) {// result返回数据异常
						RouterServiceImpl rs = new RouterServiceImpl();
						if (!sess.getString("userId", "").equals("")
								&& !sess.getString("sysid", "").equals("")) {
							userId = sess.getString("userId", "");
							sysid = sess.getString("sysid", "");
						}
						List<Device> devList = rs.discoverDevices(sysid, userId);
						if (devList != null && devList.size() > 0) {
							Device dev = devList.get(0);
							host = dev.getAddr().getHostAddress();
							rs.setNetService(new RouterNetServiceHttpImpl("http://"
									+ host + ":" + 80 + "/" + "gallatia.cgi"));
							String token = userId + sysid;
							token = NetworkUtils.md5(token);
							JSONObject resp = rs.router_gen_token(token);
							if (resp == null) {
								Message message = handler.obtainMessage(7);
								handler.sendMessage(message);
							} else {
								try {
									if (resp.get("error") != JSONObject.NULL) {
										resp.getInt("error");
										Message message = handler.obtainMessage(12);
										handler.sendMessage(message);
										return;
									}
									r_session = resp.getJSONObject("result").getString("r_session");
									Message message = handler.obtainMessage(11);
									handler.sendMessage(message);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Reached after any non-null token reply except a non-null error,
								// including one whose parsing threw. It records isRemote as false
								// in sess.
								isRemote = false;
								sess.edit().putBoolean("isRemote", isRemote).commit();
							}
						} else {
							Message message = handler.obtainMessage(12);
							handler.sendMessage(message);
						}
					} else {
						// A reply with "result" stores userId, sessionid and isRemote = true in
						// sess, and the typed name and password in person, then posts 3 with the
						// reply text. A reply without it posts 8.
						if (result.has("result")) {
							try {
								JSONObject jn = result.getJSONObject("result");
								userId = jn.getString("userId");
								sessionid = jn.getString("sessionid");
								sess.edit().putString("userId", userId).commit();
								sess.edit().putString("sessionid", sessionid)
										.commit();
								sess.edit().putBoolean("isRemote", true).commit();
								person.edit().putString("person_name", et_yonghuming.getText().toString()).commit();
								person.edit().putString("person_password", et_password.getText().toString()).commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Message message = handler.obtainMessage(3, result.toString());
							handler.sendMessage(message);
						} else {
							Message message = handler.obtainMessage(8);
							handler.sendMessage(message);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Steps back one sub-step on whichever of the registration or reset panels is visible. It
	 * checks the sub-step layouts in order, so only the first visible one is acted on.
	 */
	public void backHandle() {
		if (layout_regist.getVisibility() == View.VISIBLE) {
			// Leaving step one returns to the guide panel when reg_from is 1 and to the login
			// panel when it is 2, then clears the phone and editText_reg_userPass fields.
			if (layout_regtemp1.getVisibility() == View.VISIBLE) {
				// 这里判断注册从哪里点击过来的
				switch (reg_from) {
				case 1:
					layout_index.setVisibility(View.VISIBLE);
					layout_regist.setVisibility(View.GONE);
					break;
				case 2:
					layout_login.setVisibility(View.VISIBLE);
					layout_regist.setVisibility(View.GONE);
					break;
				}
				editText_reg_userPass.setText("");
				editText_reg_userPhone.setText("");
			} else if (layout_regtemp2.getVisibility() == View.VISIBLE) {
				text_reg_title.setText(resource.getString(R.string.setPass));
				text_reg_inputCode.setTextColor(resource.getColorStateList(R.color.reg_temp));
				text_reg_inputPhone.setTextColor(resource
						.getColorStateList(R.color.reg_temp_on));
				layout_regtemp1.setVisibility(View.VISIBLE);
				layout_regtemp2.setVisibility(View.GONE);
				editText_reg_code.setText("");
			} else if (layout_regtemp3.getVisibility() == View.VISIBLE) {
				text_reg_title.setText(resource.getString(R.string.setPass));
				text_reg_inputCode.setTextColor(resource.getColorStateList(R.color.reg_temp_on));
				text_reg_inputPassword.setTextColor(resource
						.getColorStateList(R.color.reg_temp));
				layout_regtemp2.setVisibility(View.VISIBLE);
				layout_regtemp3.setVisibility(View.GONE);
				editText_reg_code.setText("");
			} else if (layout_regtemp4.getVisibility() == View.VISIBLE) {
				layout_login.setVisibility(View.VISIBLE);
				layout_regist.setVisibility(View.GONE);
			}
		} else if (layout_safe.getVisibility() == View.VISIBLE) {
			// Leaving reset step one returns to the login panel and clears its fields. Later steps
			// go back one step and clear that step's inputs.
			if (layout_safe_phone.getVisibility() == View.VISIBLE) {
				layout_login.setVisibility(View.VISIBLE);
				layout_safe.setVisibility(View.GONE);
				editText_safe_userPhone.setText("");
				editText_safe_userPass.setText("");
			} else if (layout_safe_code.getVisibility() == View.VISIBLE) {
				text_safe_inputPhone.setTextColor(resource.getColorStateList(R.color.reg_temp_on));
				text_safe_inputCode.setTextColor(resource.getColorStateList(R.color.reg_temp));
				layout_safe_phone.setVisibility(View.VISIBLE);
				layout_safe_code.setVisibility(View.GONE);
				editText_safe_code.setText("");
			} else if (layout_safe_pass.getVisibility() == View.VISIBLE) {
				text_safe_title.setText(resource.getString(R.string.safe_title_forgetpass));
				text_safe_inputCode.setTextColor(resource.getColorStateList(R.color.reg_temp_on));
				text_safe_inputPass.setTextColor(resource.getColorStateList(R.color.reg_temp));
				layout_safe_code.setVisibility(View.VISIBLE);
				layout_safe_pass.setVisibility(View.GONE);
				editText_safe_password.setText("");
				editText_safe_password2.setText("");
			} else if (layout_safe_susscess.getVisibility() == View.VISIBLE) {
				layout_login.setVisibility(View.VISIBLE);
				layout_safe.setVisibility(View.GONE);
			}
		}
	}

	// 为输入框添加点击事件
	public void addListener() {
		// 验证用户名密码是否输入 是否可以点击登录功能
		et_password.addTextChangedListener(new TextWatcher() {
			// Uses the field's current length. More than one character enables login, and an empty
			// field disables it. Exactly one character keeps the button's existing state, so
			// typing "a" into an empty field leaves it disabled.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (et_password.getText().toString().length() > 1) {
					btn_login_lg.setEnabled(true);
				} else if (et_password.getText().toString().length() < 1) {
					btn_login_lg.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_reg_userPhone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This watcher and the ones below only hide an error hint, once the field holds
				// more than one character. The hints are shown by the checks in onClick.
				if (editText_reg_userPhone.getText().toString().length() > 1) {
					error1.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_reg_userPass.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_reg_userPass.getText().toString().length() > 1) {
					error2.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_reg_code.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_reg_code.getText().toString().length() > 1) {
					error3.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_reg_inputpassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_reg_inputpassword.getText().toString().length() > 1) {
					error4.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_reg_inputpassword2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_reg_inputpassword2.getText().toString().length() > 1) {
					error4.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_safe_userPhone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_safe_userPhone.getText().toString().length() > 1) {
					rl_safe_error1.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_safe_userPass.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_safe_userPass.getText().toString().length() > 1) {
					rl_safe_error2.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_safe_code.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_safe_code.getText().toString().length() > 1) {
					rl_safe_error3.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_safe_password.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_safe_password.getText().toString().length() > 1) {
					rl_safe_error4.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText_safe_password2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText_safe_password2.getText().toString().length() > 1) {
					rl_safe_error4.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Builds lanLoginTask without running it. When run, it finds routers with no user or system
	 * id, takes the first, binds RouterServiceImpl to an HTTP CGI endpoint on port 80 of that host
	 * and calls router_login with yhm and password.
	 */
	private void login_lan() {
		lanLoginTask = new Runnable() {
			public void run() {
				RouterServiceImpl rs = new RouterServiceImpl();
				List<Device> devList = rs.discoverDevices(null, null);
				if (devList != null && devList.size() > 0) {
					Device dev = devList.get(0);
					host = dev.getAddr().getHostAddress();
					rs.setNetService(new RouterNetServiceHttpImpl("http://"
							+ host + ":" + 80 + "/" + "gallatia.cgi"));
					JSONObject resp = rs.router_login(yhm, password);
					if (resp == null) {
						Message message = handler.obtainMessage(7);
						handler.sendMessage(message);
					} else {
						try {
							// A non-null "error" becomes message 5 carrying the integer code. The
							// task returns before it reads any "result".
							if (resp.get("error") != JSONObject.NULL) {
								int error = resp.getInt("error");
								Message message = handler.obtainMessage(5, error);
								handler.sendMessage(message);
								return;
							}
							JSONObject result = (JSONObject) resp.get("result");
							r_session = result.getString("r_session");
							// A found r_session is posted as message 3, which saves the login
							// fields and opens the main screen.
							if (r_session != null) {
								Message message = handler.obtainMessage(3,
										r_session);
								handler.sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// No router found: message 4 carries the list size, which is 0 when discovery
					// returned null.
					Message message = handler.obtainMessage(4, devList == null ? 0 : devList.size());
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * 判断是否第一次进入程序
	 *
	 * @return true 第一次， false不是第一次
	 */
	public static boolean isFirstEnter(Context context, String className) {
		// A null context or a null or empty class name returns false, so it is not treated as a
		// first launch. Otherwise the stored guide value decides: an absent key reads as "", which
		// returns true, and "FALSE" returns false.
		if (context == null || className == null
				|| "".equalsIgnoreCase(className))
			return false;
		SharedPreferences mPreferences = context.getSharedPreferences(
				SHAREDPREFERENCES_NAME, Context.MODE_WORLD_READABLE);
		String mGuideActivity = mPreferences.getString(KEY_GUIDE_ACTIVITY, "");
		if (!mGuideActivity.equalsIgnoreCase("false")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Connects with a 6-second timeout and caches disabled, and decodes the body into a bitmap.
	 * Any exception is printed and null is returned.
	 */
	public Bitmap getUrlImage(String url) {
		Bitmap img = null;
		try {
			URL picurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
			conn.setConnectTimeout(6000);// 设置超时
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不缓存
			conn.connect();
			InputStream is = conn.getInputStream();// 获得图片的数据流
			img = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * 密码须同时含有数字和字母，长度在6-18之间
	 */
	public static boolean isSamplePassword(String pwd) {
		// Accepts 6 to 18 letters and digits, as long as the text is not made only of digits or
		// only of letters. For example, "abc123" passes, while "123456", "abcdef" and "ab12" (too
		// short) fail.
		return pwd
				.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,18}$");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 12 comes from the area-code row. The country name and number are joined, and
		// btn_reg_next later keeps the part after the last "+".
		switch (requestCode) { // 如果返回数据
		case 12:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String countryName = bundle.getString("countryName");
				String countryNumber = bundle.getString("countryNumber");
				editText_reg_quhao.setText(countryName + countryNumber);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
