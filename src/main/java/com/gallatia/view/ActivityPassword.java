/*
 * Lets the user change either the router admin password or the account password, chosen by the
 * boolean intent extra "changepassword". onCreate loads session values from the "lan_session"
 * preferences; the submit click then validates the three fields and starts a worker thread that
 * calls the router service or the static server client. The thread posts the JSON reply to the
 * handler, which runs on the thread that created the activity, shows a toast and closes the screen
 * on success. The progress dialog started before the thread is closed by the handler, or by the
 * thread itself when the reply is null.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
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
 * 修改路由器管理密码或账户密码
 *
 */
@EActivity(R.layout.activity_password)
public class ActivityPassword extends BaseActivity {
    // 从 SharedPreferences 读取的数据
    String host;
    /**
     * Sent as the account identifier when the account password is changed; it is an empty string
     * if the preference is missing.
     */
    String userId;// app登录的id
    String lan_sessiondId;
    String password;
    /**
     * The three password values are kept in fields, not locals, so the worker threads started in
     * okClick can read them after validation.
     */
    String password_old;
    String password_new1;
    String password_new2;
    String deviceId;
    String sessionid;// 用户登录sessionid

    private Context context;
    boolean isRemote = false;

    SharedPreferences share, sp;

    /** 是否修改账户密码（来自 intent 参数 "changepassword"） */
    boolean isChangePassword = false;

    /**
     * Static, so every instance of this screen shares one server client; it is used only in the
     * account-password branch.
     */
    static KIServerServices kiServer = new KIServerServicesImpl();

    /**
     * Starts true, but onCreate replaces it with KIRouterService.isTiyanSw(); here it is only
     * passed through to Log.writeLogInfo.
     */
    boolean tiyan = true;

    private RouterNetService netService;

    public void upRouterService() {}
    /**
     * The host argument is not used; the method only delegates to upRouterService, whose body here
     * is empty.
     */
    protected void init(String host) {
        upRouterService();
    }

    @ViewById(R.id.btn_wifi_back)
    LinearLayout btn_wifi_back;
    @ViewById(R.id.et_wfpassword)
    EditText et_wfpassword;
    @ViewById(R.id.et_wfpassword_new)
    EditText et_wfpassword_new;
    @ViewById(R.id.et_wfpassword_new2)
    EditText et_wfpassword_new2;
    @ViewById(R.id.bt_wf)
    TextView bt_wf;
    @ViewById(R.id.tv_password_title)
    TextView tv_password_title;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jo;
            switch (msg.what) {
                case 1:// 修改路由器管理密码的结果
                    NetworkUtils.stopProgressDialog();
                    // The router reply arrives as a JSONObject and is turned into text and parsed
                    // again. Success needs an "error" key whose value reads as "null", which
                    // getString also returns for a JSON null; a reply with no "error" key shows no
                    // toast and leaves the screen open.
                    String m = msg.obj.toString();
                    try {
                        jo = new JSONObject(m);
                        if (jo.has("error")) {
                            if (jo.getString("error").equals("null")) {
                                NetworkUtils.toast(ActivityPassword.this,
                                        R.string.toast_xiugai_over,
                                        Toast.LENGTH_SHORT);
                                onBackPressed();
                                finish();
                            } else {
                                NetworkUtils.toast(ActivityPassword.this,
                                        R.string.toast_xiugai_error,
                                        Toast.LENGTH_SHORT);
                            }
                        }

                    } catch (JSONException e) {
                        // A parse failure is only printed; the dialog is already closed and no
                        // toast appears.
                        e.printStackTrace();
                    }
                    break;
                case 2:// 修改账户密码的结果
                    NetworkUtils.stopProgressDialog();
                    // Any reply that contains a "result" key counts as success, whatever its
                    // value; otherwise the error toast is shown and the screen stays open.
                    JSONObject result = (JSONObject) msg.obj;
                    if (result.has("result")) {
                        NetworkUtils.toast(ActivityPassword.this,
                                R.string.toast_password_changepw,
                                Toast.LENGTH_SHORT);
                        finish();
                    } else {
                        NetworkUtils.toast(ActivityPassword.this,
                                R.string.toast_password_changepwError,
                                Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // Defaults to false, so opening the screen without the extra selects the router admin
        // password.
        isChangePassword = getIntent().getBooleanExtra("changepassword", false);
        // Each value below falls back to an empty string, or false for isRemote, when its key is
        // missing, so the requests may receive empty session ids.
        sp = getSharedPreferences("lan_session", MODE_PRIVATE);

        tiyan = KIRouterService.isTiyanSw();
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
        if (isChangePassword) {
            tv_password_title.setText(getResources().getString(
                    R.string.passord_changepw));
            et_wfpassword_new.setHint(getResources().getString(
                    R.string.password_six));
            et_wfpassword_new2.setHint(getResources().getString(
                    R.string.password_six));
        }
    }

    @Click({R.id.btn_wifi_back, R.id.bt_wf_password})
    void okClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifi_back:
                onBackPressed();
                finish();
                break;

            case R.id.bt_wf_password:
                Log.writeLogInfo(context, tiyan, 0);
                password_old = et_wfpassword.getText().toString();
                password_new1 = et_wfpassword_new.getText().toString();
                password_new2 = et_wfpassword_new2.getText().toString();
                // Order of checks: old empty, first new empty, second new empty, first new shorter
                // than six, then equality. For example "abc12" with a matching confirmation fails
                // the length check, and "abcdef" against "abcdeg" reaches the mismatch toast. Only
                // the first new value is length-checked, because equality then gives the second
                // the same length.
                if (TextUtils.isEmpty(password_old)) {
                    NetworkUtils.toast(this, R.string.toast_oldpassword_notnull,
                            Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(password_new1)) {
                    NetworkUtils.toast(this, R.string.toast_newpassword_notnull,
                            Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(password_new2)) {
                    NetworkUtils.toast(this, R.string.toast_passoword_queding,
                            Toast.LENGTH_SHORT);
                } else if (password_new1.length() < 6) {
                    NetworkUtils.toast(this, R.string.password_sixNew,
                            Toast.LENGTH_SHORT);
                } else if (password_new1.equals(password_new2)) {
                    // The handler closes the progress dialog on a reply; the threads close it
                    // when there is none.
                    NetworkUtils.startProgressDialog(R.string.progress_send, this);
                    
                    // Both branches send all three password values; the account request is keyed
                    // by userId, the router request by lan_sessiondId.
                    if (isChangePassword) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject modify_result = kiServer.modify_password(
                                        userId, password_old, password_new1, password_new2);
                                if (modify_result != null) {
                                    // Passes the JSONObject itself, which case 2 casts back
                                    // directly.
                                    Message msg = handler.obtainMessage(2, modify_result);
                                    handler.sendMessage(msg);
                                } else {
                                    // On a null result no message reaches the handler, so the
                                    // progress dialog is closed here.
                                    NetworkUtils.stopProgressDialog();
                                    Log.writeLogInfo(context, tiyan, 2);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject json = KIRouterService
                                        .getRouterService().router_admin_password(
                                                lan_sessiondId, password_old, password_new1, password_new2);
                                if (json != null) {
                                    // Also sent as a JSONObject, but case 1 rebuilds it from its
                                    // text.
                                    Message msg = handler.obtainMessage(1, json);
                                    handler.sendMessage(msg);
                                } else {
                                    NetworkUtils.stopProgressDialog();
                                    // Logged with the same code 2 as a null result in the account
                                    // branch.
                                    Log.writeLogInfo(context, tiyan, 2);
                                }
                            }
                        }).start();
                    }

                } else {
                    NetworkUtils.toast(this, R.string.password_notsame,
                            Toast.LENGTH_SHORT);
                }
                break;

            default:
                break;
        }
    }

}
