/*
 * Shows the app's and the router's versions and runs two update flows. Once the views are bound,
 * CheckVersionTask asks the server about a newer app build by local versionCode, and a one-off
 * thread asks the router via router_version with 0 whether a firmware upgrade exists. Both post
 * their replies to the instance handler, which updates the screen on the main thread. The app path
 * ends in downLoadApk: it fetches the package, checks its package name and signatures against the
 * installed app, then opens the system installer. The router path starts upgradePoller on a tap.
 * It reports progress through the static shandler until a final code or leaving the screen sets
 * the shared static stopPolling.
 */
package com.gallatia.view;

import android.app.AlertDialog;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.base.DownLoadManager;
import com.gallatia.base.UpdataInfo;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 更新
 *
 */

@EActivity(R.layout.activity_update)
public class UpdateActivity extends BaseActivity {
    protected void init(String host) {
        // Called from onCreate with the host read from the "lan_session" preferences; host is not
        // passed on.
        upRouterService();
    }

    public void upRouterService() {

    }

    private final String TAG = getClass().getName();
    /**
     * Values of Message.what that CheckVersionTask, the router_version thread and downLoadApk post
     * to the instance handler.
     */
    private final int UPDATA_NONEED = 0;
    private final int UPDATA_CLIENT = 1;
    private final int GET_UNDATAINFO_ERROR = 2;
    private final int SDCARD_NOMOUNTED = 3;
    private final int DOWN_ERROR = 4;
    private final int UPDATA_LY = 5;
    private final int UPDATA_LY_ing = 6;
    static Context context;
    @ViewById(R.id.tv_versionname)
    TextView tv_versionname;
    @ViewById(R.id.tv_ly_tishi)
    static TextView tv_ly_tishi;
    @ViewById(R.id.tv_ly_version)
    TextView tv_ly_version;
    @ViewById(R.id.tv_update_lyname)
    TextView tv_update_lyname;
    @ViewById(R.id.bt_app_update)
    Button bt_app_update;
    @ViewById(R.id.bt_ly_update)
    static Button bt_ly_update;
    /**
     * versionCode sent to update_get. addListener sets it before starting CheckVersionTask, so the
     * worker thread sees the value.
     */
    private int localVersion;
    String verName;
    SharedPreferences sp;
    private UpdataInfo info;
    String name;
    /**
     * Download URL from the server's verData field. It stays null until CheckVersionTask gets a
     * "result" reply.
     */
    String downurl;
    /**
     * Body text of the update dialog, taken from verDesc.
     */
    String update_desc;
    String lan_sessiondId;
    String host;
    String userId;
    String deviceId;
    /**
     * The main thread writes this and the poller thread reads it. volatile makes the loop see a
     * change on its next check.
     */
    static volatile boolean stopPolling = false;
    String sessionid;
    boolean isRemote = false;
    @ViewById(R.id.tv_app_version)
    TextView tv_app_version;
    @ViewById(R.id.tv_new)
    TextView tv_new;
    /**
     * The "lan_session" preferences. addListener reads banbenhao and lyname from it again, so
     * onCreate must set it first.
     */
    SharedPreferences share;
    /**
     * Static handler for router upgrade polling: upgradePoller posts message 1 carrying the
     * router_version reply. Result codes 313, 316 and 317 set stopPolling to true, which ends the
     * polling loop. Codes 314 and 315 only update the hint text, so polling continues. It reads
     * the static context set in onCreate.
     */
    static Handler shandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // getInt throws JSONException if "result" is missing or not a number. The
                        // catch below drops the message and polling goes on.
                        int rs_uping = obj.getInt("result");
                        switch (rs_uping) {
                            case 313:
                                NetworkUtils.toast(context, R.string.update_banbenerror, Toast.LENGTH_SHORT);
                                bt_ly_update.setVisibility(View.GONE);
                                tv_ly_tishi.setVisibility(View.GONE);
                                stopPolling = true;
                                break;
                            case 314:
                                bt_ly_update.setVisibility(View.GONE);
                                tv_ly_tishi.setVisibility(View.VISIBLE);
                                tv_ly_tishi.setText(context.getResources().getString(R.string.update_banben_update));
                                break;
                            case 315:
                                //正在下载
                                bt_ly_update.setVisibility(View.GONE);
                                tv_ly_tishi.setVisibility(View.VISIBLE);
                                tv_ly_tishi.setText(context.getResources().getString(R.string.update_banben_downloading));
                                break;
                            case 316:
                                //下载失败
                                NetworkUtils.toast(context, R.string.update_banben_dowloaderrod, Toast.LENGTH_SHORT);
                                stopPolling = true;
                                break;
                            case 317:
                                //校验失败
                                NetworkUtils.toast(context, R.string.update_banben_jiaoyan, Toast.LENGTH_SHORT);
                                bt_ly_update.setVisibility(View.GONE);
                                tv_ly_tishi.setVisibility(View.GONE);
                                stopPolling = true;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };
    /**
     * Calls router_version with argument 1 about once a second until the handler or onDestroy sets
     * stopPolling. A reply that is null or lacks "result" is only logged and retried on the next pass.
     * A reply code the handler does not list never stops the loop while the screen is there.
     */
    private static Runnable upgradePoller = new Runnable() {

        public void run() {
            while (stopPolling == false) {
                JSONObject json_lyupdate = KIRouterService.getRouterService().router_version(KIRouterService.getR_session(), 1);
                if (json_lyupdate != null && json_lyupdate.has("result")) {
                    Message msg = shandler.obtainMessage(1, json_lyupdate);
                    shandler.sendMessage(msg);
                } else {
                    Log.writeLogInfo(context, MainActivity.tiyan, 2);
                }
                try {
                    // Sets the pace to about one request a second. An interrupt is only printed
                    // and the loop keeps running.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

    };
    private static Thread getInfoThread = new Thread(upgradePoller);
    /**
     * Server client that CheckVersionTask uses for update_get.
     */
    KIServerServices kiServer = new KIServerServicesImpl();

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // CheckVersionTask posts this when the server reply has an "error" key, meaning
                // there is no newer build.
                case UPDATA_NONEED:
                    NetworkUtils.toast(UpdateActivity.this, R.string.update_update_not, Toast.LENGTH_SHORT);
                
                    break;
                case UPDATA_CLIENT:
                    // 对话框通知用户升级程序
                    // 显示更新对话框
                    String ver = msg.obj.toString();
                    // Stores verName under "newversion" in the "version" preferences, which
                    // addListener reads when the screen opens.
                    sp.edit().putString("newversion", ver).commit();
                    bt_app_update.setVisibility(View.VISIBLE);
                    tv_new.setVisibility(View.VISIBLE);
                   

                    // update_desc was set by CheckVersionTask before it posted this message, so
                    // the dialog shows that description.
                    showUpdataDialog();
                    break;
                case GET_UNDATAINFO_ERROR:
                    NetworkUtils.toast(UpdateActivity.this, R.string.update_update_error, Toast.LENGTH_SHORT);
                    Log.writeLogInfo(context, MainActivity.tiyan, 2);
                    break;
                case DOWN_ERROR:
                    NetworkUtils.toast(UpdateActivity.this, R.string.update_download_error, Toast.LENGTH_SHORT);
                    Log.writeLogInfo(context, MainActivity.tiyan, 2);
                    break;
                case UPDATA_LY:
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // Expects {"result":{"upgrade":int,"version":string}}. A missing key
                        // throws, and the catch leaves the button as it was.
                        JSONObject jo_result = obj.getJSONObject("result");
                        int upgrade = jo_result.getInt("upgrade");
                        String version = jo_result.getString("version");

                        // The button changes only when the reported version differs from the
                        // stored lyversion. For example, stored "" and reply "2.1" with upgrade 1
                        // shows the button and leaves lyversion as it is. A reply equal to the
                        // stored value writes that same value back and does not touch the button.
                        if (!version.equals(sp.getString("lyversion", ""))) {


                            if (upgrade == 0) {
                                bt_ly_update.setVisibility(View.GONE);
                            } else if (upgrade == 1) {

                                bt_ly_update.setVisibility(View.VISIBLE);

                            } else {
                                // An upgrade value other than 0 or 1 leaves the button as drawn.
                                // Nothing follows in the method, so this acts like a break.
                                return;
                            }

                        } else {
                            sp.edit().putString("lyversion", version).commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }

    };

    /**
     * Session values come from the "lan_session" preferences. Missing keys become "" or false.
     * context is static and read by the static handler and upgradePoller, so it points at the most
     * recently created instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        share = getSharedPreferences("lan_session",
                Context.MODE_PRIVATE);
        lan_sessiondId = share.getString("r_session", "");
        host = share.getString("host", "");
        userId = share.getString("userId", "");
        deviceId = share.getString("sysid", "");
        sessionid = share.getString("sessionid", "");
        isRemote = share.getBoolean("isRemote", false);
        init(host);
        context = this;
    }

    @AfterViews
    void addListener() {
        // The "version" preferences hold "newversion", written by the UPDATA_CLIENT case, and
        // "lyversion", written by the UPDATA_LY case.
        sp = getSharedPreferences("version", MODE_PRIVATE);

        if (sp.getString("newversion", "") == null || sp.getString("newversion", "").endsWith("")) {
            try {
                name = getVersion();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tv_versionname.setText(name);
        } else {
            tv_versionname.setText(sp.getString("newversion", ""));
        }
        // Shows the stored lyversion first and falls back to banbenhao from "lan_session". If both
        // are empty, the layout's text stays.
        if (!sp.getString("lyversion", "").equals("")) {
            tv_ly_version.setText(sp.getString("lyversion", ""));
        } else if (sp.getString("lyversion", "").equals("") && !share.getString("banbenhao", "").equals("")) {
            tv_ly_version.setText(share.getString("banbenhao", ""));
        }
        if (!share.getString("lyname", "").equals("")) {
            tv_update_lyname.setText(share.getString("lyname", ""));
        }
        try {
            // If getVersionCode throws, CheckVersionTask never starts, so no app check runs and no
            // message is posted.
            localVersion = getVersionCode();
            CheckVersionTask cv = new CheckVersionTask();
            new Thread(cv).start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        new Thread(new Runnable() {

            public void run() {
                // Argument 0 here, unlike upgradePoller's 1. The reply is parsed by the UPDATA_LY case
                // as result.upgrade and result.version.
                JSONObject json_router_version = KIRouterService.getRouterService().router_version(KIRouterService.getR_session(), 0);
                if (json_router_version != null && json_router_version.has("result")) {
                    Message msg = handler.obtainMessage(UPDATA_LY, json_router_version);
                    handler.sendMessage(msg);

                } else {
                    Log.writeLogInfo(context, MainActivity.tiyan, 2);
                }

            }

        }).start();


    }
    /**
     * Ends upgradePoller's polling when the user leaves the screen (a recreated screen goes on with it);
     * a tap on the upgrade button starts it again.
     */
    @Override
    protected void onDestroy() {
        // During a configuration change isFinishing is false, so the poller keeps running for the
        // recreated screen.
        if (isFinishing())
            stopPolling = true;
        super.onDestroy();
    }

    @Click(R.id.btn_update_back)
    void upDateBack(){
    	onBackPressed();
        finish();
    }
    /**
     * stopPolling must be cleared before the thread starts, or a loop left stopped by an earlier
     * 313/316/317 would exit at once. Each tap starts another polling thread.
     */
    @Click({R.id.bt_app_update, R.id.bt_ly_update})
        // 点击事件
    void upDateButton(View v) {
        switch (v.getId()) {
            case R.id.bt_ly_update://路由器
                stopPolling = false;
                new Thread(upgradePoller).start();
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
                break;
            case R.id.bt_app_update://手机
                downLoadApk();
                break;
        }

    }

    // 获取服务器版本号的线程
    public class CheckVersionTask implements Runnable {
        InputStream is;

        public void run() {
            try {
	            	// A null reply posts GET_UNDATAINFO_ERROR. An "error" key posts UPDATA_NONEED.
	            	// A "result" key posts UPDATA_CLIENT. A reply with neither key posts nothing.
	            	JSONObject resu = kiServer.update_get(localVersion);
	            	if(resu!=null)
	            	{
		            		if(resu.has("error"))
		            		{
		                  //已是最新版本
		                  	Message msg = new Message();
		                  	msg.what = UPDATA_NONEED;
		                  	handler.sendMessage(msg);
		            		}
		            		else if(resu.has("result"))	
		            		{
		                  // "result" holds JSON as a string, so it is parsed a second time to read
		                  // verData, verName and verDesc.
		                  JSONObject ob = new JSONObject(resu.getString("result"));
		                  // These fields are written on this worker thread before sendMessage, so
		                  // the handler reads them after they are set.
		                  downurl = ob.getString("verData");
		                  verName = ob.getString("verName");
		                  update_desc = ob.getString("verDesc");
		
		                  Message msg = handler.obtainMessage(UPDATA_CLIENT,verName);
		                  handler.sendMessage(msg);
		            		}
	            	}
	            	else
	            	{
	            		//远程未取得版本信息
	              	Message msg = new Message();
	              	msg.what = GET_UNDATAINFO_ERROR;
	              	handler.sendMessage(msg);
	            	}
            } catch (Exception e) {
              // Any exception, including a malformed "result" string, is reported the same way as
              // a missing reply.
              Message msg = new Message();
              msg.what = GET_UNDATAINFO_ERROR;
              handler.sendMessage(msg);
              e.printStackTrace();
            }

        }
    }
    /**
     * Reads versionCode for the fixed package name "com.gallatia.view", not getPackageName(). This
     * throws NameNotFoundException if the two differ.
     */
    private int getVersionCode() throws Exception {
        // 获取packageManager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo("com.gallatia.view",
                0);
        return packInfo.versionCode;
    }

    /**
     * Same lookup as getVersionCode, but returns the display string versionName.
     */
    private String getVersion() throws Exception {
        // 获取packageManager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo("com.gallatia.view",
                0);
        return packInfo.versionName;
    }

    // 弹出对话框通知用户更新程序

    // 弹出对话框的步骤：
    // 1.创建alertDialog的builder.
    // 2.要给builder设置属性, 对话框的内容,样式,按钮
    // 3.通过builder 创建一个对话框
    // 4.对话框show()出来
    protected void showUpdataDialog() {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        // Reads the title through the static context, which onCreate set to the latest instance.
        builer.setTitle(context.getResources().getString(R.string.update_banben_shengji));

        builer.setMessage(update_desc);
        // 当点确定按钮时从服务器上下载 新的apk 然后安装
        builer.setPositiveButton(R.string.dialog_queding, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downLoadApk();
            }
        });
        // Cancel does nothing more. UPDATA_CLIENT has already shown bt_app_update, so the user can
        // start the download later.
        builer.setNegativeButton(R.string.wenjian_quxiao, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
    }

    // 从服务器中下载APK
    protected void downLoadApk() {
        final ProgressDialog pd;    //进度条对话框
        // The dialog is passed to DownLoadManager.getFileFromServer together with downurl, and is
        // dismissed on both success and failure.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getResources().getString(R.string.update_downloading));
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = DownLoadManager.getFileFromServer(downurl, pd);
                    sleep(3000);
                    // A mismatch throws SecurityException. The catch turns it into DOWN_ERROR, so
                    // the installer is never opened for that file.
                    if (!hasMatchingSignature(file)) {
                        throw new SecurityException("Downloaded package is not signed like the installed application");
                    }
                    installApk(file);
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                    // Any failure in download, signature check or install start ends up here: the
                    // dialog closes and handler shows the download-error toast.
                    pd.dismiss();
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // 校验下载的apk与当前应用的包名和签名一致
    private boolean hasMatchingSignature(File file) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse. The archive must also
        // declare this app's own package name.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the Signature arrays element by element, so both count and
            // order must match. For example, installed [S] against archive [S] gives true, [S, T]
            // gives false, and an empty installed array gives false.
            return installed.signatures != null && archive.signatures != null
                    && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // The installed package could not be found under its own name, so the file is treated
            // as not matching.
            return false;
        }
    }

    // 安装apk
    protected void installApk(File file) {
        // An ACTION_VIEW intent with the package-archive MIME type hands the file to the system
        // installer.
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // The installer opens on top, and this screen stays underneath.
        startActivity(intent);
    }
}
