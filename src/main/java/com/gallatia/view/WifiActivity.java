/*
 * Loads the router's Wi-Fi settings, shows them for editing, and sends the edits back. onCreate
 * reads the session from the "lan_session" preferences, injects the views through xUtils, then
 * calls addListener, which starts the fetch and wires the listeners. The reply reaches handler
 * case 1 on the main thread, which fills the fields and sets hide, whichID and swith. The save
 * button's thread sends those values with router_wifi_setting and router_wifi_sw. The screen
 * closes as soon as that thread starts, without waiting for a reply.
 */
package com.gallatia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallatia.adapter.WiperSwitch;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.utils.ProgressDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * True while the password is masked. Each tap on im_wfpassword flips it together with the
	 * icon.
	 */
	private boolean isHidden = true;
	@ViewInject(R.id.et_wfpassword)
	private EditText et_wfpassword;
	@ViewInject(R.id.editText_wifi_ssid)
	private EditText editText_wifi_ssid;
	@ViewInject(R.id.im_wfpassword)
	private ImageView im_wfpassword;
	@ViewInject(R.id.sw_wifi_internet)
	private WiperSwitch sw_wifi_internet;
	@ViewInject(R.id.layout_wifi_back)
	private LinearLayout layout_wifi_back;
	@ViewInject(R.id.layout_wifi_jmfs)
	private RelativeLayout layout_wifi_jmfs;
	@ViewInject(R.id.bt_wf)
	private TextView bt_wf;
	@ViewInject(R.id.text_jmfs_wifi)
	private TextView text_jmfs_wifi;
	@ViewInject(R.id.rl_nojiami)
	private RelativeLayout rl_nojiami;
	private Context context;
	/**
	 * Encryption mode sent as the authMode argument on save. It comes from the reply's authMode or
	 * from the dialog's chosen position. It stays 0 if no reply arrived.
	 */
	int whichID;
	/**
	 * Stays 0 until a reply sets it.
	 */
	int hide;
	ProgressDialog progressDialog;
	String sessionid;
	String lan_sessiondId;
	String host;
	String userId;
	String deviceId;
	SharedPreferences sp;
	/**
	 * Switch state, sent on save as 1 for on and 0 for off.
	 */
	boolean swith=false;
	boolean isRemote = false;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				// The dialog is stopped before parsing, so a malformed reply does not leave it on
				// screen.
				NetworkUtils.stopProgressDialog();
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// ssid, password, authMode and sw are read as strings and hide as an int. A
					// missing key throws at that point, and fields set before it keep their new
					// values.
					JSONObject jo = obj.getJSONObject("result");
					String ssid = jo.getString("ssid");
					// Kept so that saving sends the broadcast setting back unchanged.
					hide = jo.getInt("hide");
					String password = jo.getString("password");
					String authmode = jo.getString("authMode");
					String sw = jo.getString("sw");
					
					editText_wifi_ssid.setText(ssid);
					CharSequence charSequence = editText_wifi_ssid.getText();
					if (charSequence instanceof Spannable) {
						Spannable spanText = (Spannable) charSequence;
						// Puts the cursor at the end of the SSID text.
						Selection.setSelection(spanText, charSequence.length());
					}
					// An sw value other than "0" or "1" leaves the switch as drawn and sets swith
					// to false.
					if (sw.equals("0")){
						sw_wifi_internet.setStatus(false);
					}else if (sw.equals("1")){
						sw_wifi_internet.setStatus(true);
					}
					swith = sw.equals("1");

					if (!password.equals("") && password != null) {
						et_wfpassword.setText(password);
					}


					whichID = Integer.parseInt(authmode);
					// Mode "0" hides the password row. Other modes leave the row as the layout has
					// it, and values past "3" leave the label unchanged.
					if (authmode.equals("0")) {
						text_jmfs_wifi.setText(R.string.wf_authmode0);
						rl_nojiami.setVisibility(View.GONE);
					} else if (authmode.equals("1")) {
						text_jmfs_wifi.setText(R.string.wf_authmode1);
					} else if (authmode.equals("2")) {
						text_jmfs_wifi.setText(R.string.wf_authmode2);
					} else if (authmode.equals("3")) {
						text_jmfs_wifi.setText(R.string.wf_authmode3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			}

		}
	};

	protected void init(String host)
  {
    upRouterService();  	
  }
  public void upRouterService()
  {
  	
  }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature must be requested before setContentView, and ViewUtils.inject needs
		// the content view set to find the views.
		setContentView(R.layout.activity_wifi);
		ViewUtils.inject(this);
		context = this;
		sp = getSharedPreferences("lan_session",
				Context.MODE_PRIVATE);
	    lan_sessiondId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote = sp.getBoolean("isRemote", false);
		init(host);
		// Runs after injection because it attaches listeners to the injected views.
		addListener();
		
	}


	private void addListener() {
		// The dialog is started on the main thread before the request thread. The handler's case 1
		// stops it, or the request thread when there is no reply.
		NetworkUtils.startProgressDialog(R.string.progress_getdata, WifiActivity.this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject wifiInfo = KIRouterService.getRouterService()
						.router_wifi_info(lan_sessiondId);
				// Without a reply the fields keep their layout defaults, and whichID and hide stay
				// 0 for a later save.
				if (wifiInfo != null) {
			        Message msg = handler.obtainMessage(1,wifiInfo);
							handler.sendMessage(msg);
				}else{
					NetworkUtils.stopProgressDialog();
					Log.writeLogInfo(context, MainActivity.tiyan, 2);
				}
			}
		}).start();
				layout_wifi_back.setOnClickListener(this);
				im_wfpassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (isHidden) {
							im_wfpassword
									.setImageResource(R.drawable.k_pass);
							et_wfpassword
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());// 显示密码
						} else {
							im_wfpassword
									.setImageResource(R.drawable.b_pass);
							et_wfpassword
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());// 隐藏密码
						}
						// Flipped after the branch, so the next tap takes the other branch.
						isHidden = !isHidden;
						et_wfpassword.postInvalidate();
						// Changing the transformation method can move the cursor, so it is put
						// back at the end.
						CharSequence charSequence = et_wfpassword.getText();
						if (charSequence instanceof Spannable) {
							Spannable spanText = (Spannable) charSequence;
							Selection.setSelection(spanText, charSequence.length());
						}
						Log.writeLogInfo(context, MainActivity.tiyan, 0);
					}
				});
				bt_wf.setOnClickListener(this);
				layout_wifi_jmfs.setOnClickListener(this);
				sw_wifi_internet.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
					
					@Override
					public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
						// Status 1 means on. Any other status counts as off.
						if (status == 1) {
							swith = true;
						} else {
							swith = false;
						}
						Log.writeLogInfo(context, MainActivity.tiyan, 0);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_wifi_back:
				onBackPressed();
				finish();
				break;
			case R.id.layout_wifi_back:
				onBackPressed();
				finish();
				break;
			case R.id.layout_wifi_jmfs:
				// The pick starts at 0 to match the preselected item and becomes whichID only when
				// confirmed, so a cancel keeps the shown encryption. Index 0 hides the password
				// row when confirmed.
				final int[] picked = { 0 };
				// The list positions are the values that picked and whichID take. For example,
				// choosing the third item sets whichID to 2.
				final String[] items = getResources().getStringArray(R.array.wf_authmode);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.choosejmfs)
						.setSingleChoiceItems(items, 0,

								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										picked[0] = which;

									}
								});
				builder.setPositiveButton(R.string.dialog_queding,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								whichID = picked[0];
								text_jmfs_wifi.setText(items[whichID]);
							
								if(whichID == 0) {
									rl_nojiami.setVisibility(View.GONE);
								} else {
									rl_nojiami.setVisibility(View.VISIBLE);
								}
							}
						}).setNegativeButton(R.string.wenjian_quxiao, null);
				builder.show();
				Log.writeLogInfo(context, MainActivity.tiyan, 0);
				break;
			case R.id.bt_wf:
				// The switch state becomes 1 or 0 and is copied into final h, so the thread uses
				// the value from the moment of the tap.
				int i=0;
				if(swith==true)
				{
					i=1;
				}
				final int h=i;
				new Thread(new Runnable() {
					@Override
					public void run() {

						JSONObject wifi_set = KIRouterService.getRouterService().
								router_wifi_setting(lan_sessiondId,editText_wifi_ssid.getText().toString(), whichID, et_wfpassword.getText().toString(),hide);
						// Sent after the settings call, whatever that call returned. Its own reply
						// is not read.
						KIRouterService.getRouterService().router_wifi_sw(lan_sessiondId, h);
						// A null settings reply is only logged, because the screen has already
						// closed.
						if (wifi_set==null){

							Log.writeLogInfo(context, MainActivity.tiyan, 2);
						}
					}
				}).start();

				// Closes right after starting the thread, without waiting for the router to
				// answer.
				onBackPressed();
				this.finish();
				Log.writeLogInfo(context, MainActivity.tiyan, 0);
			break;
			default:
				break;
		}
	}
}
