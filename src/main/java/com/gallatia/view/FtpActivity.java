/*
 * Shows a router's FTP settings and saves changes to them. addListener starts a worker thread that
 * fetches the current settings with router_ftp_info, using the LAN session id that onCreate read
 * from the "lan_session" preferences. The reply goes to the handler as message 1, which fills the
 * port field, the three switches and the matching int fields. The switch listeners keep ftpSw,
 * anonymousSw and writeSw at 0 or 1. The save button parses the port and sends all four values
 * with router_ftp_setting on another thread; message 2 then closes the screen on success. Network
 * calls run off the main thread, and the handler applies the results to the views on the main
 * thread.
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

@EActivity(R.layout.activity_ftp)
public class FtpActivity extends BaseActivity{
	@ViewById(R.id.et_port)
	EditText et_port;
	@ViewById(R.id.sw_ftp)
	WiperSwitch sw_ftp;		//FTP设置
	@ViewById(R.id.sw_niming)
	WiperSwitch sw_niming;	//匿名模式
	@ViewById(R.id.sw_xieru)
	WiperSwitch sw_xieru;	//写入模式

	boolean isRemote=false;
	/**
	 * Each of these three flags is 0 or 1 and is sent as-is by the save request. Message 1 also
	 * sets them, so a save without touching a switch sends back what the router reported.
	 */
	int ftpSw = 0;
	int anonymousSw = 0;
	int writeSw = 0;
	private RouterNetService netService;
	/**
	 * Read in onCreate and passed as the session to both router calls.
	 */
	String lan_sessiondId;
	SharedPreferences share;
	SharedPreferences sp;
	String host;
	private Context context;
	String userId;
	String deviceId;
	String sessionid;
	protected void init(String host){
		upRouterService();
	}
	public void upRouterService(){
		
	
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the layout is set, which the annotated activity does only after this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context=this;
		sp=getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		lan_sessiondId=sp.getString("r_session", "");
    	host=sp.getString("host", "");
    	userId=sp.getString("userId", "");
    	deviceId=sp.getString("sysid", "");
    	sessionid=sp.getString("sessionid","");
    	isRemote = sp.getBoolean("isRemote", false);
    	init(host);
	}

	@AfterViews
	void addListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread because it is a network call. On a null reply only a log
				// entry is written, so the fields keep their defaults of 0 and the port stays
				// empty.
				JSONObject json=KIRouterService.getRouterService().router_ftp_info(lan_sessiondId);
				if(json!=null){
					// The JSONObject travels as msg.obj. The handler turns it back into text and
					// parses it again.
					Message msg=handler.obtainMessage(1,json);
					handler.sendMessage(msg);
				}else{
					Log.writeLogInfo(context,MainActivity.tiyan,2);
				}
			}
		}).start();

		sw_ftp.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
			public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
				// Only status 1 counts as on; any other value stores 0.
				if(status == 1) {
					ftpSw = 1;
				}else {
					ftpSw = 0;
				}
				Log.writeLogInfo(context,MainActivity.tiyan,0);
			}
		});
		sw_niming.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
			public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
				if(status == 1) {
					anonymousSw = 1;
				}else {					//匿名模式
					anonymousSw = 0;
				}
				Log.writeLogInfo(context,MainActivity.tiyan,0);
			}
		});
		sw_xieru.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
			public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
				if(status == 1) {
					writeSw = 1;
				}else {						//写入模式
					writeSw = 0;
				}
				Log.writeLogInfo(context,MainActivity.tiyan,0);
			}
		});
	}
	@Click({R.id.layout_ftp_back,R.id.bt_ftp})
	void click(View view) {
		switch (view.getId()) {
		case R.id.layout_ftp_back:
			onBackPressed();
			finish();
			break;
		case R.id.bt_ftp:
			// An empty port shows a toast and sends nothing.
			if(TextUtils.isEmpty(et_port.getText().toString())){	//如果端口号为空(Toast)
				NetworkUtils.toast(this, R.string.toast_gaoji_notnull, Toast.LENGTH_SHORT);
			}else{
				// Read here, so a port that is no number (e.g. too many digits) is told instead of
				// stopping the app on the request thread.
				final int port;
				try {
					port=Integer.parseInt(et_port.getText().toString());
				} catch (NumberFormatException e) {
					NetworkUtils.toast(this, R.string.keep_error, Toast.LENGTH_SHORT);
					// Leaves the case with no dialog and no request.
					break;
				}
				// The dialog is stopped either by handler case 2 or by the null-reply branch of
				// the thread.
				NetworkUtils.startProgressDialog(R.string.progress_send, this);
				//发送
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject json=KIRouterService.getRouterService().router_ftp_setting(
								lan_sessiondId, ftpSw, port, anonymousSw, writeSw);
						if(json!=null){
							Message msg=handler.obtainMessage(2,json);
							handler.sendMessage(msg);
						}else{
							NetworkUtils.stopProgressDialog();
							Log.writeLogInfo(context,MainActivity.tiyan,2);
						}
					}
				}).start();
				Log.writeLogInfo(context,MainActivity.tiyan,0);
			}
			break;
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String m=msg.obj.toString();
				try {
					JSONObject jo=new JSONObject(m);
					// Applies only when "error" holds the text "null" and "result" exists;
					// otherwise nothing on screen changes. All four values are read before any
					// view is touched, so a missing key throws and leaves the screen as it was.
					if(jo.has("error")&&jo.getString("error").equals("null")
							&&jo.has("result")){
						JSONObject js=jo.getJSONObject("result");
						int port=js.getInt("port");
						int sw=js.getInt("sw");
						int write=js.getInt("allow_write");
						int anonymous=js.getInt("allow_anonymous");
						et_port.setText(String.valueOf(port));
						// Moves the cursor to the end of the port text, for example after "21".
						CharSequence charSequence=et_port.getText();
						if(charSequence instanceof Spannable){
							Spannable spanText=(Spannable) charSequence;
							Selection.setSelection(spanText, charSequence.length());
						}
						if(sw==1){
							// Each branch sets the field as well as the switch, so the field
							// always matches the router's answer.
							sw_ftp.setStatus(true);
							ftpSw=1;
						}else{
							sw_ftp.setStatus(false);
							ftpSw=0;
						}
						if(anonymous==1){
							sw_niming.setStatus(true);
							anonymousSw=1;
						}else{
							sw_niming.setStatus(false);
							anonymousSw=0;
						}
						if(write==1){
							sw_xieru.setStatus(true);
							writeSw=1;
						}else{
							sw_xieru.setStatus(false);
							writeSw=0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String n=msg.obj.toString();
				// Stopped first, so the dialog closes even if parsing then fails.
				NetworkUtils.stopProgressDialog();
				try {
					JSONObject jo=new JSONObject(n);	
					String error=jo.getString("error");
					int result=jo.getInt("result");
					// Only error "null" with result 101 confirms the save and leaves the screen.
					// Any other reply leaves the screen open without a message.
					if(error.equals("null")&&result==101){
						NetworkUtils.toast(FtpActivity.this, R.string.keep_over, Toast.LENGTH_SHORT);
						onBackPressed();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};
}
