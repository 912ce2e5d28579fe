/*
 * Shows the personal-center screen, which holds the user's name, the account rows, a feedback
 * WebView panel and a list of bound devices. On start it reads session values from the
 * "lan_session", "login" and "Person" preferences, calls showUser to mask the name and set which
 * rows are visible, and starts getBind to fetch the bound devices in the background. Background
 * threads for listing, unbinding and switching devices do not touch views; they send numbered
 * messages to the static handler, which updates the static views, the static list li and the
 * static adapter on the main thread. Because those fields and the context are static, every
 * instance shares them, and the handler and BindAdapter reach the fragment only through them, so
 * onStart must have set context before any message is handled.
 */
package com.gallatia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.base.BindInfo;
import com.gallatia.file.service.NetworkChangeServiece;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.ActivityPassword_;
import com.gallatia.view.GetMessageActivity_;
import com.gallatia.view.GuanwangActivity_;
import com.gallatia.view.LoginActivity;
import com.gallatia.view.MainActivity;
import com.gallatia.view.PersonLoginActivity_;
import com.gallatia.view.R;
import com.lidroid.xutils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心界面Fragment
 */
@EFragment(R.layout.person_layout)
public class PersonFragment extends Fragment{
	/**
	 * Loads the forum page when the feedback row is clicked; it sits inside the ll_person_yjfk
	 * panel.
	 */
	@ViewById(R.id.web_yhfk)
	WebView web_yhfk;
	@ViewById(R.id.layout_person_tuichu)
	Button layout_tuichu;
	/**
	 * Static so the static handler can bring the main panel back after a feedback submit, an
	 * unbind or a device switch.
	 */
	@ViewById(R.id.ll_person_shouye)
	static LinearLayout ll_person_shouye;
	@ViewById(R.id.ll_person_yjfk)
	static LinearLayout ll_person_yjfk;		//意见反馈界面
	@ViewById(R.id.ll_person_bind)
	LinearLayout ll_person_bind;					//绑定设备
	@ViewById(R.id.ll_person_binded)
	static LinearLayout ll_person_binded;			//已绑定设备展示
	/**
	 * Enabled only after a row in the bound list is tapped, and disabled again by handler cases 4
	 * and 5.
	 */
	@ViewById(R.id.bt_person_jcbdsubmit)
	static Button bt_person_jcbdsubmit;
	@ViewById(R.id.view_person1)
	View view_person1;
	@ViewById(R.id.view_person2)
	View view_person2;
	@ViewById(R.id.tv_view_person3)
	TextView tv_view_person3;
	@ViewById(R.id.ll_person_xgmm)
	LinearLayout ll_person_xgmm;
	@ViewById(R.id.ll_person_xxzx)
	LinearLayout ll_person_xxzx;
	@ViewById(R.id.tv_person)
	TextView tv_person;
	@ViewById(R.id.tv_person_qiehuan)
	TextView tv_person_qiehuan;
	String username;
	SharedPreferences share, person;
	/**
	 * Static so the adapter's unbind thread and getBind can read them; onCreateView sets them and
	 * onStart sets them again.
	 */
	static String lan_sessiondId, userId, sessionid;
	/**
	 * Shows the length of the bound-device array from handler case 3, or 0 when the reply has no
	 * "result" or carries an "error".
	 */
	@ViewById(R.id.tv_bind_num)
	static TextView tv_bind_num;
	/**
	 * The host argument is not used; the call only reaches upRouterService, whose body is empty.
	 */
	protected void init(String host){
		upRouterService();
	}
	public void upRouterService(){
	};
	@ViewById(R.id.lv_person_bind)
	static SwipeMenuListView lv_person_bind;
	private RouterNetService netService;
	@ViewById(R.id.tv_message_new)
	TextView tv_message_new;
	/**
	 * Reads the same preference values that onStart reads again, so values changed while the
	 * fragment was stopped are picked up when it starts again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.person_layout, container, false);
		ViewUtils.inject(this,view);
		sp = getActivity().getSharedPreferences("lan_session", Activity.MODE_PRIVATE);
		share = getActivity().getSharedPreferences("login", Activity.MODE_PRIVATE);
		person= getActivity().getSharedPreferences("Person", Activity.MODE_PRIVATE);
		lan_sessiondId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote = sp.getBoolean("isRemote",false);
		return view;
	}
	/**
	 * Builds creator once the views are bound, before any getView can hand it to lv_person_bind.
	 */
	@AfterViews
	void addListener(){
		createSwipeMenu();
	}
	/**
	 * All of the listed ids share this handler; most branches also write the same log entry, using
	 * MainActivity.tiyan and 0.
	 */
	@Click({R.id.ll_person_getinfo,R.id.ll_person_xgmm,R.id.ll_person_bind,R.id.ll_person_yhfk,R.id.ll_person_fenxiang,R.id.ll_person_guanwang
		,R.id.ll_person_xxzx,R.id.layout_person_tuichu,R.id.layout_personfk_back,R.id.layout_personbind_back,R.id.tv_person_qiehuan})
	void onClick(View v){
		switch (v.getId()) {
		case R.id.ll_person_getinfo:											//登录或注册
			// Opens the login screen only while tv_person is empty, which means showUser found no
			// name to mask, or in the local case found the name "gallatia".
			if(TextUtils.isEmpty(tv_person.getText().toString())){
				Intent it = new Intent(getActivity(),PersonLoginActivity_.class);
				startActivity(it);
			}
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.tv_person_qiehuan:
			// On confirm, starts the router unbind on a thread and opens the login screen at once,
			// without waiting for the result, which comes back as message 1.
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(context.getResources().getString(R.string.person_qiehuanId));
			dialog.setMessage(context.getResources().getString(R.string.person_qiehuan_tishi));
			dialog.setNegativeButton(context.getResources().getString(R.string.wenjian_quxiao), null);
			dialog.setPositiveButton(context.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new Thread(new Runnable() {
						public void run() {
							// Uses the user id and sys id held by KIRouterService, not this
							// fragment's userId field.
							JSONObject json_unbind = KIRouterService.getRouterService().router_unbind_user(lan_sessiondId, KIRouterService.getUserId(), KIRouterService.getSysId());
							if(json_unbind!=null){
								// A null reply sends no message, so no toast appears.
								Message msg = handler.obtainMessage(1, json_unbind);
								handler.sendMessage(msg);
							}
						}
					}).start();
					Intent it = new Intent(getActivity(),PersonLoginActivity_.class);
					startActivity(it);
				}
			}).create().show();
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.ll_person_xgmm:												//修改密码
			Intent it_password = new Intent(context,ActivityPassword_.class);
			it_password.putExtra("changepassword", true);
			startActivity(it_password);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.ll_person_xxzx:
			// Calls the host activity, which onAttach cast to InfoClickListener, and then cancels
			// the network-change service before opening the message screen.
			infoClickListener.showMessage(8);
			NetworkChangeServiece.cancel();
			Intent it_getmessage = new Intent(context,GetMessageActivity_.class);
			startActivity(it_getmessage);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		//-----------意见反馈开始---------------
		case R.id.ll_person_yhfk:												//用户反馈
			// Only the two WebViewClient callbacks below stop the progress dialog started here.
			ll_person_shouye.setVisibility(View.GONE);
			NetworkUtils.startProgressDialog(R.string.progress_getdata, context);
			web_yhfk.loadUrl("http://forum.example/");
			web_yhfk.setWebViewClient(new WebViewClient(){
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Replaces the failing page with a short local HTML message.
					view.loadDataWithBaseURL(null, "论坛打开失败", "text/html", "utf-8", null); 
					NetworkUtils.toast(context, R.string.toast_data_error, Toast.LENGTH_SHORT);
					NetworkUtils.stopProgressDialog();
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					NetworkUtils.stopProgressDialog();
					return true;
				}
			});
			ll_person_yjfk.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.layout_personfk_back:
			ll_person_shouye.setVisibility(View.VISIBLE);
			ll_person_yjfk.setVisibility(View.GONE);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		//-----------意见反馈结束---------------
		//-----------绑定开始---------------
		case R.id.ll_person_bind:												//绑定
			// Shows the bound-device panel; its rows were already loaded by the getBind call in
			// onStart.
			ll_person_shouye.setVisibility(View.GONE);
			ll_person_binded.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.layout_personbind_back:
			ll_person_shouye.setVisibility(View.VISIBLE);
			ll_person_binded.setVisibility(View.GONE);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.ll_person_fenxiang:											//分享
			NetworkUtils.toast(getActivity(), R.string.toast_person_kaifang, Toast.LENGTH_SHORT);
			break;
		//------------分享结束---------------
		case R.id.ll_person_guanwang:										//官网
			Intent it = new Intent(getActivity(),GuanwangActivity_.class);
			startActivity(it);
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			break;
		case R.id.layout_person_tuichu:										//退出
			Log.writeLogInfo(context,MainActivity.tiyan, 0);
			// The "tuichu" extra set to true tells LoginActivity the user logged out; the host
			// activity is then finished.
			Intent it_tuichu = new Intent(getActivity(), LoginActivity.class);
			it_tuichu.putExtra("tuichu", true);
			startActivity(it_tuichu);
			getActivity().finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Static so the static BindAdapter can attach it to the list.
	 */
	static SwipeMenuCreator creator;									//侧滑删除创建
	private void createSwipeMenu(){
		// Adds one red item, 90 dp wide, with a white title of size 18; as the only item it has
		// index 0, which onMenuItemClick handles.
		creator= new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
				openItem.setBackground(new ColorDrawable(Color.RED));
				openItem.setWidth(dp2px(90));
				openItem.setTitle(context.getResources().getString(R.string.person_unbind));
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}
		};
	}
	/**
	 * A remote session with a stored name shows the masked name and every account row, including
	 * logout; a remote session with an empty name changes nothing. A local session hides the rows
	 * or shows the name.
	 */
	private void showUser(){
		username = person.getString("person_name", "");
		if(KIRouterService.isRemote()){
			if(username!=null&&!username.equals("")){
				// Keeps the first 3 and last 4 characters of the stored name. For example,
				// "abcdefghijk" is shown as "abc****hijk". A shorter name keeps what it has of
				// them: "gallatia" is shown as "gal****a".
				int n = username.length();
				// The Math.min bounds keep both substrings in range: "ab" (n=2) gives "ab" +
				// "****" + substring(2,2), which is "ab****".
				String p_name = username.substring(0, Math.min(3, n))+"****"+username.substring(Math.min(7, n), Math.min(11, n));
				tv_person.setText(p_name);
				tv_person_qiehuan.setVisibility(View.VISIBLE);
				ll_person_xgmm.setVisibility(View.VISIBLE);
				ll_person_bind.setVisibility(View.VISIBLE);
				view_person1.setVisibility(View.VISIBLE);
				view_person2.setVisibility(View.VISIBLE);
				tv_view_person3.setVisibility(View.VISIBLE);
				layout_tuichu.setVisibility(View.VISIBLE);
			}
		}else{
			// The name "gallatia" or an empty name counts as not logged in, and the account rows are
			// hidden.
			if(username.equals("gallatia")||username==null||username.equals("")){	//是否登录人员
				ll_person_xgmm.setVisibility(View.GONE);
				ll_person_xxzx.setVisibility(View.GONE);
				ll_person_bind.setVisibility(View.GONE);
				view_person1.setVisibility(View.GONE);
				view_person2.setVisibility(View.GONE);
				tv_view_person3.setVisibility(View.GONE);
				
			}else{
				int n = username.length();
				String p_name = username.substring(0, Math.min(3, n))+"****"+username.substring(Math.min(7, n), Math.min(11, n));
				tv_person.setText(p_name);
				tv_person_qiehuan.setVisibility(View.VISIBLE);
				ll_person_xgmm.setVisibility(View.VISIBLE);
				ll_person_bind.setVisibility(View.VISIBLE);
				view_person1.setVisibility(View.VISIBLE);
				view_person2.setVisibility(View.VISIBLE);
				tv_view_person3.setVisibility(View.VISIBLE);
			}
		}
		
	}
	/**
	 * Filled by handler case 3, shortened by the swipe unbind, and read by position in the
	 * adapter.
	 */
	public static List<BindInfo> li = new ArrayList<BindInfo>();
	/**
	 * Serves getBind's request for the bound-device list.
	 */
	static KIServerServices kiServer = new KIServerServicesImpl();
	/**
	 * Draws the rows of li. states maps a position, as a string, to whether that row is the
	 * selected one, which decides whether its checkbox shows.
	 */
	static class BindAdapter extends SMBaseAdapter{
		HashMap<String,Boolean> states = new HashMap<String,Boolean>();
		
		public BindAdapter(Context ct, List<BindInfo> li) {
			super(ct, li);
		}
		@Override
		public View getView(final  int position, View view, ViewGroup parent) {
			boolean res;
			ViewHolder holder;
			if(view==null){
				view = View.inflate(ct, R.layout.listview_person_bind, null);
				holder = new ViewHolder();
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			// The views are looked up again on every call, even for a recycled view that already
			// has a holder.
			holder.tv_bind_name = (TextView) view.findViewById(R.id.tv_pb_name);
			holder.tv_bind_state = (TextView) view.findViewById(R.id.tv_person_state);
			holder.cb_pb = (CheckBox) view.findViewById(R.id.im_pb);
			holder.im_bind_now = (ImageView) view.findViewById(R.id.im_personbind_now);
			holder.tv_bind_name.setText(PersonFragment.li.get(position).getName());
			// A state of 1 shows luq1_img, and any other value shows luq2_img.
			if(PersonFragment.li.get(position).getState() == 1){
				holder.im_bind_now.setImageResource(R.drawable.luq1_img);
			}else{
				holder.im_bind_now.setImageResource(R.drawable.luq2_img);
			}
			// The device whose sysId matches KIRouterService.getSysId(), the current one, is drawn
			// in login_title_bg.
			if(PersonFragment.li.get(position).getSysId().equals(KIRouterService.getSysId())){
				holder.tv_bind_name.setTextColor(context.getResources().getColor(R.color.login_title_bg));
			}else{
				holder.tv_bind_name.setTextColor(context.getResources().getColor(R.color.black));
			}
			lv_person_bind.setMenuCreator(creator);
			lv_person_bind.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener(){

				@Override
				public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
					switch (index) {
					case 0:
						NetworkUtils.startProgressDialog(R.string.progress_send, context);
						new Thread(new Runnable() {
							public void run() {
								// A reply with "result" queues message 4 before the removal
								// runnable, so case 4 runs first and starts getBind, and case 3
								// then rebuilds li from the server. A null reply or one without
								// "result" sends message 6.
								JSONObject json_unbind = KIRouterService.getRouterService().router_unbind_user(lan_sessiondId, userId, PersonFragment.li.get(position).getSysId());
								if(json_unbind!=null&&json_unbind.has("result")){
									Message message = handler.obtainMessage(4, json_unbind);
									handler.sendMessage(message);
									// li is the list's adapter data: it changes on the main thread, with a notice
									handler.post(new Runnable() {
										public void run() {
											PersonFragment.li.remove(position);
											bindadpter.notifyDataSetChanged();
										}
									});
								}else{
									Message message = handler.obtainMessage(6);
									handler.sendMessage(message);
								}
								
							}
						}).start();
						break;
					}
				}});
			lv_person_bind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, final int pos,
						long id) {
					Log.writeLogInfo(context,MainActivity.tiyan, 0);
					// Gives single selection: after tapping 0 and then 2, states holds {0:false,
					// 2:true}.
					for(String key:states.keySet()){
						states.put(key, false);
					}
					states.put(String.valueOf(pos), true);
					notifyDataSetChanged();
					bt_person_jcbdsubmit.setEnabled(true);
					// The listener is replaced on each tap, so submit always acts on the last
					// tapped pos. The current device only gets a toast; any other device is
					// switched on a thread, followed by message 5.
					bt_person_jcbdsubmit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(PersonFragment.li.get(pos).getSysId().equals(KIRouterService.getSysId())){
								NetworkUtils.toast(ct, R.string.sameshebei, Toast.LENGTH_SHORT);
							}else{
								NetworkUtils.startProgressDialog(R.string.progress_change, context);
								new Thread(new Runnable() {
									public void run() {
										KIRouterService.routerServiceChangeDevice(KIRouterService.getUserId(), PersonFragment.li.get(pos).getSysId());
										Message message = handler.obtainMessage(5);
										handler.sendMessage(message);
									}
								}).start();
							}
						}
					});
				}
			});
			// Positions not yet in states are stored as false, so the reset loop in onItemClick
			// also covers them.
			if(states.get(String.valueOf(position))!=null&&states.get(String.valueOf(position))){
				res = true;
				holder.cb_pb.setVisibility(View.VISIBLE);
			}else{
				res = false;
				states.put(String.valueOf(position), false);
				holder.cb_pb.setVisibility(View.GONE);
			}
			holder.cb_pb.setChecked(res);
			
			return view;
		}
		
	}
	public static class ViewHolder {
		public TextView tv_bind_name;
		public TextView tv_bind_state;
		public CheckBox cb_pb;
		public ImageView im_bind_now;
	}
	
	
	/**
	 * A null or JSONObject.NULL reply sends no message, so li and the count keep their old values.
	 */
	public  static void getBind(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject job = kiServer.getbind(sessionid);
				if(job!=null&&job!=JSONObject.NULL){
					Message message = handler.obtainMessage(3, job);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	/**
	 * Message codes: 1 is the unbind result from switching accounts, 2 a feedback submit result, 3
	 * the bound list, 4 a swipe unbind reply, 5 a finished device switch and 6 a failed unbind.
	 */
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:									//切换账号时的解绑结果
				// Parses the reply's string form again; success needs an "error" string equal to
				// "null" and a result of 101.
				String m = msg.obj.toString();
				try {
					JSONObject jo = new JSONObject(m); 
					if(jo.getString("error").equals("null")&&jo.getInt("result")==101){
						NetworkUtils.toast(context, R.string.toast_jcbd_over, Toast.LENGTH_SHORT);
					}else{
						NetworkUtils.toast(context, R.string.toast_jcbd_error, Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				NetworkUtils.stopProgressDialog();
				// A reply with "result" closes the feedback panel and shows the main panel again;
				// anything else only shows the error toast.
				JSONObject result = (JSONObject)msg.obj;
				if(result.has("result")){
					NetworkUtils.toast(context,R.string.toast_person_submit , Toast.LENGTH_SHORT);
					ll_person_yjfk.setVisibility(View.GONE);
					ll_person_shouye.setVisibility(View.VISIBLE);
				}else{
					NetworkUtils.toast(context, R.string.toast_person_submiterror, Toast.LENGTH_SHORT);
				}
				break;
			case 3:									//获取已绑定设备
				JSONObject result_bind = (JSONObject)msg.obj;
				li.clear();
				// the rows shown are told at once (an error or an empty list adds no new adapter)
				if(bindadpter!=null){
					bindadpter.notifyDataSetChanged();
				}
				// Each loop pass builds a new adapter over all of li so far and sets it on the
				// list, so for 3 entries 3 adapters are made and the last one shows all 3 with an
				// empty selection map. A JSONException partway through keeps the rows already
				// added, while the count already shows the full array length.
				if(result_bind.has("result")&&!result_bind.has("error")){
					try {
						JSONArray js = result_bind.getJSONArray("result");
						int num = js.length();
						tv_bind_num.setText(String.valueOf(num));
						for(int i= 0;i<js.length();i++){
							JSONObject json_b = js.getJSONObject(i);
							String sysId_bind = json_b.getString("sysId");
							String name_bind = json_b.getString("name");
							int state = json_b.getInt("state");
							BindInfo bindInfo = new BindInfo(name_bind, sysId_bind,state);
							li.add(bindInfo);
							bindadpter = new BindAdapter(context,li);
							bindadpter.notifyDataSetChanged();
							lv_person_bind.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
							lv_person_bind.setAdapter(bindadpter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					tv_bind_num.setText(String.valueOf(0));
				}
				break;
			case 4:										//解绑
				NetworkUtils.stopProgressDialog();
				JSONObject json_person_unbind = (JSONObject) msg.obj;
				try {
					// Only a result of 101 counts as success and reloads the list through getBind;
					// any other reply just closes the dialog.
					if(json_person_unbind.has("result") && json_person_unbind.getInt("result")==101) {
						NetworkUtils.toast(context, R.string.toast_jcbd_over, Toast.LENGTH_SHORT);
						getBind();
						bt_person_jcbdsubmit.setEnabled(false);
						ll_person_shouye.setVisibility(View.VISIBLE);
						ll_person_binded.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 5:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(context, R.string.toast_person_qiehuanOk, Toast.LENGTH_SHORT);
				bt_person_jcbdsubmit.setEnabled(false);
				ll_person_shouye.setVisibility(View.VISIBLE);
				ll_person_binded.setVisibility(View.VISIBLE);
				// Shows the files of the newly chosen device: the smb share at the host on the
				// local network, or "/" when remote.
				if(!KIRouterService.isRemote()){
					FileListFragment.showSharedFiles("smb://"+KIRouterService.getHost()+"/");
				}else{
					FileListFragment.showSharedFiles("/");
				}
				
				break;
			case 6:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(context, R.string.toast_jcbd_error, Toast.LENGTH_SHORT);
			}
		}
	};
	static SharedPreferences sp;
	/**
	 * Set in onStart and used by the static handler and the adapter for toasts, resources and
	 * dialogs.
	 */
	static Context context;
	String host,deviceId;
	/**
	 * Read in onCreateView and onStart, but showUser asks KIRouterService.isRemote() instead.
	 */
	boolean isRemote = false;
	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
		sp = getActivity().getSharedPreferences("lan_session", Activity.MODE_PRIVATE);
		share = getActivity().getSharedPreferences("login", Activity.MODE_PRIVATE);
		person= getActivity().getSharedPreferences("Person", Activity.MODE_PRIVATE);
		lan_sessiondId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote = sp.getBoolean("isRemote", false);
		showUser();
		getBind();
		
	}
	static BindAdapter bindadpter;
	/**
	 * At a density of 2.0, 90 dp becomes 180 px; the cast drops any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	private InfoClickListener infoClickListener;
	public interface InfoClickListener{
		public void showMessage(int count);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		infoClickListener = (InfoClickListener) activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(MainActivity.newMessageNum==1){
			tv_message_new.setVisibility(View.VISIBLE);
		}else if(MainActivity.newMessageNum==0){
			tv_message_new.setVisibility(View.GONE);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("person--onDestroy");
	}
	
}
