/*
 * Shows and changes a router's DMZ host through KIRouterService. addListener fetches the current
 * setting on a background thread and posts it to the handler as what 1; a non-empty result fills
 * in the IP and turns the switch on. The switch listener keeps isClick in step with the switch.
 * Save sends enable with the shown IP when isClick is true, or disable otherwise, and both replies
 * come back as what 2, which closes the screen on success.
 */
package com.gallatia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.WiperSwitch;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dmz设置
 */
@EActivity(R.layout.activity_dmz)
public class DmzActivity extends BaseActivity {
	SharedPreferences sp;
	String lan_sessiondId;
	String host;
	RouterNetService netService;
	String userId;
	String deviceId;
	String sessionid;
	SharedPreferences share;
	@ViewById(R.id.tv_dmz_ip)
	TextView tv_dmz_ip;
	@ViewById(R.id.sw_dmz)
	WiperSwitch sw_dmz;
	int dkys_id;
	int whichID;
	boolean isRemote = false;
	/**
	 * True means Save will send enable with the shown IP; set by the info reply and by the switch
	 * listener.
	 */
	boolean isClick = false;
	private Context context;

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 1:
				// 得到dmz信息
				String m = msg.obj.toString();
				try {
					JSONObject js = new JSONObject(m);
					// A reply without "error", or with any error other than a JSON null, changes
					// nothing, so isClick stays false and Save will send disable.
					if (js.has("error")) {
						String error = js.getString("error");
						if (error.equals("null")) {
							JSONObject result = js.getJSONObject("result");
							// An empty result object means no DMZ host is set, so only the hint is
							// shown and the switch is left as it is.
							if (result.length() == 0) {
								tv_dmz_ip.setHint(R.string.dmz_info_null);
							} else {
								String dmz_ip = result.getString("dest_ip");
								tv_dmz_ip.setText(dmz_ip);
								sw_dmz.setStatus(true);
								isClick = true;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 开启或者关闭dmz
				String n = msg.obj.toString();
				try {
					JSONObject js = new JSONObject(n);
					// Unlike case 1, "error" is read without a has check; a missing key throws, is
					// caught, and no message is shown.
					String error = js.getString("error");
					if (error.equals("null")) {
						NetworkUtils.toast(DmzActivity.this, R.string.keep_over,
								Toast.LENGTH_SHORT);
						// On success the screen is left at once, so the new state is not fetched
						// again here.
						onBackPressed();
						finish();
					} else {
						NetworkUtils.toast(DmzActivity.this,
								R.string.keep_error, Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	protected void init(String host) {
		upRouterService();
	};

	public void upRouterService() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		// 登录session
		sp = getSharedPreferences("lan_session", MODE_PRIVATE);
		lan_sessiondId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote = sp.getBoolean("isRemote", false);
		init(host);

	}

	@AfterViews
	void addListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// dmz信息
				JSONObject json_info = KIRouterService.getRouterService()
						.router_dmz_info(lan_sessiondId);
				if (json_info != null) {
					Message msg = handler.obtainMessage(1, json_info);
					handler.sendMessage(msg);
				} else {
					Log.writeLogInfo(context, MainActivity.tiyan, 0);
				}
			}
		}).start();

		// Registered after the fetch thread starts; a switch change made before the reply arrives
		// can be overwritten by the reply setting the switch on.
		switchClick();

	}

	private void switchClick() {
		// 显示或隐藏dmz 设置开关
		sw_dmz.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
			@Override
			public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
				// Status 1 means on and any other value off; the switch status is set again
				// explicitly so isClick and the switch agree.
				if (status == 1) {
					sw_dmz.setStatus(true);
					isClick = true;
				} else {
					sw_dmz.setStatus(false);
					isClick = false;
				}
				Log.writeLogInfo(context, MainActivity.tiyan, 0);

			}
		});
	}

	@Click({ R.id.layout_dmz_back, R.id.tv_dmz_keep })
	void dmzBack(View v) {
		switch (v.getId()) {
		case R.id.layout_dmz_back:
			onBackPressed();
			finish();
			break;
		case R.id.tv_dmz_keep:
			if (isClick) {
				// 开启dmz
				final String ip = tv_dmz_ip.getText().toString();
				// An empty IP shows a message and sends nothing, but the log below still runs.
				if (TextUtils.isEmpty(ip)) {
					NetworkUtils.toast(this, R.string.dmz_ip_notnull, Toast.LENGTH_SHORT);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject json_enable = KIRouterService
									.getRouterService().router_dmz_enable(
											lan_sessiondId, ip);
							if (json_enable != null) {
								Message msg = handler
										.obtainMessage(2, json_enable);
								handler.sendMessage(msg);
							} else {
								Log.writeLogInfo(context, MainActivity.tiyan, 2);
							}
						}
					}).start();

				}
			} else {
				// 关闭dmz
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject json_disable = KIRouterService
								.getRouterService().router_dmz_disable(
										lan_sessiondId);
						if (json_disable != null) {
							Message msg = handler.obtainMessage(2, json_disable);
							handler.sendMessage(msg);
						} else {
							Log.writeLogInfo(context, MainActivity.tiyan, 0);
						}

					}
				}).start();

			}
			// Runs on every Save tap, whichever branch was taken.
			Log.writeLogInfo(context, MainActivity.tiyan, 0);
			break;
		}
	}
}
