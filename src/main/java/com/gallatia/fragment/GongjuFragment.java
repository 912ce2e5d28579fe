/*
 * Presents a tools screen of router actions: some rows start other activities, some swap between
 * three panels of rows in place, and three open confirm dialogs that run router commands on a
 * worker thread. Session values are read from the "lan_session" preferences in onCreateView, and
 * only lan_sessiondId is passed to the router calls. The restore and restart commands report
 * nothing back, while the unbind command posts its outcome to handler, which runs on the thread
 * that built the fragment and closes the progress dialog before showing a toast. One
 * AlertDialog.Builder is shared by all three dialogs.
 */
package com.gallatia.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.ActivityPassword_;
import com.gallatia.view.BeifenActivity;
import com.gallatia.view.CameraActivity_;
import com.gallatia.view.ContactActivity_;
import com.gallatia.view.DkysActivity_;
import com.gallatia.view.DmzActivity_;
import com.gallatia.view.FolderCopyActivity_;
import com.gallatia.view.FtpActivity_;
import com.gallatia.view.LanSetActivity_;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity;
import com.gallatia.view.NetWorkActivity_;
import com.gallatia.view.PermissionActivity_;
import com.gallatia.view.R;
import com.gallatia.view.UpdateActivity_;
import com.gallatia.view.WifiActivity;
import com.lidroid.xutils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.gongju_layout)
public class GongjuFragment extends Fragment {
	@ViewById(R.id.layout_tool_network)
	RelativeLayout layout_network;
	@ViewById(R.id.layout_jcbd)
	RelativeLayout layout_jcbd;
	@ViewById(R.id.ll_gongju_one)
	LinearLayout ll_gongju_one;
	@ViewById(R.id.ll_gongju_two)
	LinearLayout ll_gongju_two;
	@ViewById(R.id.ll_gongju_three)
	LinearLayout ll_gongju_three;
	SharedPreferences sp;
	/**
	 * Read from key "r_session"; this is the only stored value the router commands in this class
	 * receive, and it is sent as read, even when empty.
	 */
	String lan_sessiondId;
	String host;
	String userId;
	String deviceId;
	String sessionid;
	/**
	 * Shared by the restore, restart and unbind dialogs; each click sets the view and both buttons
	 * again before create(), replacing what the previous dialog left on it.
	 */
	AlertDialog.Builder builder;
	Context context;
	boolean isRemote=false;

	protected void init(String host2) {
		upRouterService();
	}

	
	public void upRouterService() {
	}

	private RouterNetService netService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gongju_layout, containers, false);
		ViewUtils.inject(this, view);
		// Every key falls back to an empty string (or false for "isRemote"), so a missing entry
		// never throws here.
		sp = getActivity().getSharedPreferences("lan_session",
				Context.MODE_PRIVATE);
		lan_sessiondId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote=sp.getBoolean("isRemote", false);
		init(host);
		// Kept for the click handlers, which pass it to Log.writeLogInfo and to the progress
		// dialog.
		context=getActivity();
		builder = new AlertDialog.Builder(getActivity());
		
		return view;
	}
	@AfterViews
	void after(){
		// The remote check comes from KIRouterService, not from the isRemote field loaded in
		// onCreateView; when it is true the network row is hidden and its case in networkClick
		// cannot be reached.
		if(KIRouterService.isRemote()){
			layout_network.setVisibility(View.GONE);
		}
	}

	@Click(R.id.layout_tool_wifi)
	void wifiClick() {
		Intent intent = new Intent(getActivity(), WifiActivity.class);
		getActivity().startActivity(intent);
		// Each handler in this class calls Log.writeLogInfo with the same arguments after acting.
		Log.writeLogInfo(context,MainActivity.tiyan,0);	
	}

	@Click(R.id.layout_tool_pass)
	void passClick() {
		Intent intent = new Intent(getActivity(), ActivityPassword_.class);
		getActivity().startActivity(intent);
		Log.writeLogInfo(context,MainActivity.tiyan,0);	
	}
	
	@SuppressLint("InflateParams")
	@Click(R.id.layout_tool_huifu)
	void huifuClick() {
		// Inflated with a null parent because the dialog supplies the container, which is why the
		// lint warning is suppressed.
		View views = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_hfcc, null);
		builder.setView(views);
		builder.setPositiveButton(R.string.dialog_queding,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The restore request runs on a new thread to keep network work off the UI
						// thread; its reply is dropped, so the user gets no result either way.
						new Thread(new Runnable() {

							@Override
							public void run() {
								KIRouterService.getRouterService()
										.router_factory_restore(
												lan_sessiondId);
							}
						}).start();
					}
				});
		builder.setNegativeButton(R.string.wenjian_quxiao, null).create()
				.show();
		Log.writeLogInfo(context,MainActivity.tiyan,0);	
	}

	@SuppressLint("InflateParams")
	@Click(R.id.layout_tool_chongqi)
	void chongqiClick() {
		View views = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_chongqi, null);
		builder.setView(views);
		builder.setPositiveButton(R.string.dialog_queding,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The toast is shown before the restart request is sent, so it appears
						// even if the request later fails.
						NetworkUtils.toast(getActivity(), R.string.toast_luyou_chongqi, Toast.LENGTH_SHORT);
						new Thread(new Runnable() {

							@Override
							public void run() {
								KIRouterService.getRouterService()
										.router_restart(lan_sessiondId);
							}
						}).start();
					}
				});
		builder.setNegativeButton(R.string.wenjian_quxiao, null).create()
				.show();
		Log.writeLogInfo(context,MainActivity.tiyan,0);	
	}
	
	@Click(R.id.layout_tool_beifen)
	void beifenClick(){
		Intent it = new Intent(getActivity(), BeifenActivity.class);
		startActivity(it);
		Log.writeLogInfo(context,MainActivity.tiyan,0);	
	}
	

	@Click({ R.id.layout_tool_lan, R.id.layout_tool_network,R.id.layout_yjbeifen,
		R.id.layout_tool_gaoji,R.id.layout_tool_version, R.id.layout_tool_permission,
		R.id.bt_tuichu ,R.id.layout_jcbd
		,R.id.layout_xjbeifen,R.id.layout_gaoji_back
		,R.id.layout_ftp,R.id.layout_dmz
		,R.id.layout_dkys,R.id.layout_beifen_back
		,R.id.layout_file_beifen,R.id.layout_contact_beifen
		})
	void networkClick(View v) {
		// One handler serves every listed id: panel ids only change visibility, bt_tuichu logs
		// out, layout_jcbd opens the unbind dialog and the rest start an activity.
		switch (v.getId()) {
		case R.id.layout_tool_network:
			Intent it = new Intent(getActivity(), NetWorkActivity_.class);
			startActivity(it);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_tool_lan:
			Intent it2 = new Intent(getActivity(), LanSetActivity_.class);
			startActivity(it2);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_tool_version:
			Intent it4 = new Intent(getActivity(), UpdateActivity_.class);
			startActivity(it4);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_tool_permission:
			Intent it5 = new Intent(getActivity(), PermissionActivity_.class);
			startActivity(it5);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_jcbd:
			View views_one = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_jcbd, null);
			builder.setView(views_one);
			builder.setPositiveButton(R.string.dialog_queding,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							// The progress dialog opened here is closed only by handler, which
							// does so in both its cases, so every path of the worker thread must
							// post message 1 or 2.
							NetworkUtils.startProgressDialog(R.string.progress_send, context);
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									JSONObject json_unbind = KIRouterService
											.getRouterService()
											.router_unbind_user(lan_sessiondId,
													"", "");
									// A null reply becomes message 2; a non-null reply is posted
									// unchanged and judged in handler.
									if(json_unbind!=null){
										Message msg = handler.obtainMessage(
												1, json_unbind);
										handler.sendMessage(msg);
									}else{
										Message msg = handler.obtainMessage(2);
										handler.sendMessage(msg);
									}
								}
							}).start();
						}
					});
			builder.setNegativeButton(R.string.wenjian_quxiao, null).create()
					.show();
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.bt_tuichu:
			// Logging comes first because the hosting activity is finished right after; the
			// boolean extra "tuichu" is set to true for LoginActivity to read.
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			Intent it_tuichu=new Intent(getActivity(), LoginActivity.class);
			it_tuichu.putExtra("tuichu", true);
			startActivity(it_tuichu);
			getActivity().finish();
			break;
		case R.id.layout_xjbeifen:
			Intent it3 = new Intent(getActivity(), CameraActivity_.class);
			startActivity(it3);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_yjbeifen:
			// Hides both other panels so ll_gongju_three shows alone, whichever panel was open.
			ll_gongju_two.setVisibility(View.GONE);
			ll_gongju_one.setVisibility(View.GONE);
			ll_gongju_three.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_tool_gaoji:
			// Moves from the first panel to the second; layout_gaoji_back reverses exactly this
			// step.
			ll_gongju_one.setVisibility(View.GONE);
			ll_gongju_two.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_gaoji_back:
			ll_gongju_two.setVisibility(View.GONE);
			ll_gongju_one.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_beifen_back:
			// Hides both the second and third panels so the first shows alone, whichever of them
			// led here.
			ll_gongju_three.setVisibility(View.GONE);
			ll_gongju_two.setVisibility(View.GONE);
			ll_gongju_one.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_ftp:
			Intent it6 = new Intent(getActivity(), FtpActivity_.class);
			startActivity(it6);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_dkys:
			Intent it7 = new Intent(getActivity(), DkysActivity_.class);
			startActivity(it7);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_dmz:
			Intent it8 = new Intent(getActivity(), DmzActivity_.class);
			startActivity(it8);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_file_beifen:
			Intent it_folder = new Intent(getActivity(), FolderCopyActivity_.class);
			startActivity(it_folder);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		case R.id.layout_contact_beifen:
			Intent it_contact = new Intent(getActivity(), ContactActivity_.class);
			startActivity(it_contact);
			Log.writeLogInfo(context,MainActivity.tiyan,0);	
			break;
		default:
			break;
		}
	}

	// 1: unbind reply received, 2: unbind request failed
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				NetworkUtils.stopProgressDialog();
				// msg.obj is the JSONObject posted by the worker; it is turned into text and
				// parsed again here.
				String m=msg.obj.toString();
				try {
					JSONObject jo = new JSONObject(m);
					// getString on a JSON null returns "null", so {"error":null,"result":101}
					// gives the success toast and {"error":null,"result":100} the error toast; a
					// missing "error" or "result" key throws, is caught below, and no toast
					// appears though the dialog is already closed.
					if(jo.getString("error").equals("null")&&jo.getInt("result")==101){
						NetworkUtils.toast(getActivity(), R.string.toast_jcbd_over, Toast.LENGTH_SHORT);
					}else{
						NetworkUtils.toast(getActivity(), R.string.toast_jcbd_error, Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 2:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(getActivity(), R.string.toast_jcbd_error, Toast.LENGTH_SHORT);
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
}
