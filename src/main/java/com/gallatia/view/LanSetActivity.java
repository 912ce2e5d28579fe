/*
 * Reads and saves the router's LAN address settings. onCreate loads the session values from the
 * "lan_session" preferences. A background thread then asks the router service for the current LAN
 * info using the stored session id, and the result is posted to a main-thread Handler as what 1,
 * which fills the IP and subnet mask fields. Pressing save checks that the IP, subnet mask and DNS
 * fields all have text, then sends them on another thread. The reply comes back as what 2 and
 * shows a success or failure toast. Service calls that return null are only written to the log.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网设置页面
 */
@EActivity(R.layout.activity_lanset)
public class LanSetActivity extends BaseActivity {
    @ViewById(R.id.et_lanset_ip)
    EditText et_lanset_ip;
    @ViewById(R.id.et_lanset_zwym)
    EditText et_lanset_zwym;
    @ViewById(R.id.et_lanset_dns)
    EditText et_lanset_dns;

    protected void init(String host) {
        upRouterService();
    }

    String host, deviceId, userId, sessionid, lan_sessiondId;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        // Missing keys fall back to an empty string or false rather than null.
        sp = getSharedPreferences("lan_session", MODE_PRIVATE);
        lan_sessiondId = sp.getString("r_session", "");
        host = sp.getString("host", "");
        userId = sp.getString("userId", "");
        deviceId = sp.getString("sysid", "");
        sessionid = sp.getString("sessionid", "");
        isRemote = sp.getBoolean("isRemote", false);
        init(host);

        // The router query runs on its own thread and hands the result to handler, so the views
        // are only touched on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject json_lan_info = KIRouterService.getRouterService()
                        .router_lan_info(lan_sessiondId);
                if (json_lan_info == null) {
                    // A null reply posts nothing, so the fields keep their layout defaults and
                    // only a log entry is written.
                    Log.writeLogInfo(LanSetActivity.this.context,
                            MainActivity.tiyan, 2);
                } else {
                    Message msg = handler.obtainMessage(1, json_lan_info);
                    handler.sendMessage(msg);
                }

            }

        }).start();
    }

    private Context context;
    private RouterNetService netService;
    boolean isRemote = false;

    public void upRouterService() {
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // 设置信息
                case 1:
                    // obj is the JSONObject from the worker thread; it is turned back into text
                    // and parsed again.
                    String m = msg.obj.toString();
                    try {
                        JSONObject jb = new JSONObject(m)
                                .getJSONObject("result");
                        // Both keys are read before any view is set. If "subnetMask" is missing,
                        // the JSONException is caught and neither field changes. The DNS field is
                        // never filled here.
                        String ip = jb.getString("ip");
                        String subnetMask = jb.getString("subnetMask");
                        et_lanset_ip.setText(ip);
                        // 将光标定位到文本末尾
                        CharSequence charSequence = et_lanset_ip.getText();
                        if (charSequence instanceof Spannable) {

                            Spannable spanText = (Spannable) charSequence;

                            Selection.setSelection(spanText, charSequence.length());

                        }

                        et_lanset_zwym.setText(subnetMask);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // 局域网设置,点击保存后回调
                case 2:
                    String result_set = msg.obj.toString();
                    try {
                        String error = new JSONObject(result_set)
                                .getString("error");

                        // org.json returns the text "null" for a JSON null, so a reply like
                        // {"error": null} counts as saved and any other error value as failed. A
                        // reply without an "error" key throws and shows no toast.
                        if (error.equals("null")) {
                            NetworkUtils.toast(LanSetActivity.this,  R.string.keep_over, Toast.LENGTH_SHORT);
                        } else {
                            NetworkUtils.toast(LanSetActivity.this,  R.string.keep_error, Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        ;
    };

    @Click({R.id.layout_lanset_back, R.id.bt_lanset_keep})
        // 点击事件
    void lansetback(View v) {
        switch (v.getId()) {
            case R.id.layout_lanset_back:
                onBackPressed();
                finish();
                break;
            // 局域网保存
            case R.id.bt_lanset_keep:
                // Checks run in the order IP, subnet mask, DNS, and only the first empty field
                // gets a toast; nothing is sent until all three have text.
                if (TextUtils.isEmpty(et_lanset_ip.getText().toString())) {
                    NetworkUtils.toast(this, R.string.toast_ip_notnull, Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(et_lanset_zwym.getText().toString())) {
                    NetworkUtils.toast(this, R.string.toast_zwym_notnull,
                            Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(et_lanset_dns.getText().toString())) {
                    NetworkUtils.toast(this, R.string.toast_dns_notnull,
                            Toast.LENGTH_SHORT);

                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // The field texts are read inside the worker thread at the moment it
                            // runs.
                            JSONObject router_lan_setting = KIRouterService
                                    .getRouterService()
                                    .router_lan_setting(
                                            lan_sessiondId,
                                            et_lanset_ip.getText().toString(),
                                            et_lanset_zwym.getText().toString(),
                                            et_lanset_ip.getText().toString(),
                                            et_lanset_dns.getText().toString());

                            // Only a non-null reply reaches the what 2 branch of handler; a null
                            // one is just logged.
                            if (router_lan_setting != null) {
                                Message msg = handler
                                        .obtainMessage(2, router_lan_setting);
                                handler.sendMessage(msg);
                            } else {
                                Log.writeLogInfo(
                                        LanSetActivity.this.context, MainActivity.tiyan,
                                        2);
                            }

                        }

                    }).start();
                    // Runs as soon as the thread starts, without waiting for the save to finish.
                    Log.writeLogInfo(context, MainActivity.tiyan, 0);
                }
                break;
        }
    }

}
