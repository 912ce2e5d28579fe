/*
 * Lists, adds and deletes a router's port-forwarding rules through KIRouterService, and switches
 * between three panels: the rule list (ll_dkys_info), the add form (ll_dkys_add) and the rule
 * detail (ll_dkys_xiangqing). Each request runs on a new background thread and posts the JSON
 * reply to the handler with what 1 (list), 2 (add) or 3 (delete). The handler parses the reply on
 * the main thread and updates the views. After a successful add, and after any parsed delete
 * reply, the handler calls addListener again so the list is fetched anew. Session values come from
 * the "lan_session" preferences read in onCreate.
 */
package com.gallatia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.base.DkysInfo;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 端口映射
 */
@EActivity(R.layout.activity_dkys)
public class DkysActivity extends BaseActivity {

	/**
	 * Shared by the handler, which fills it from each list reply, and by ExpressAdapter, which
	 * reads rows from it by position for both the row text and the detail panel.
	 */
	public List<DkysInfo> li = new ArrayList<DkysInfo>();
	@ViewById(R.id.lv_dkys)
	ListView lv_dkys;
	@ViewById(R.id.ll_dkys_info)
	LinearLayout ll_dkys_info;
	@ViewById(R.id.ll_dkys_add)
	LinearLayout ll_dkys_add;
	SharedPreferences sp;
	String lan_sessiondId;
	String host;
	RouterNetService netService;
	String userId;
	String deviceId;
	String sessionid;
	SharedPreferences share;
	@ViewById(R.id.et_dkys_name)
	EditText et_dkys_name;
	@ViewById(R.id.et_dest_ip)
	EditText et_dest_ip;
	@ViewById(R.id.et_dest_port)
	EditText et_dest_port;
	@ViewById(R.id.et_src_port)
	EditText et_src_port;
	ExpressAdapter sadapter;
	DkysInfo dkysInfo;
	@ViewById(R.id.tv_dkys_name)
	TextView tv_dkys_name;
	@ViewById(R.id.tv_dkys_xieyi)
	TextView tv_dkys_xieyi;
	@ViewById(R.id.tv_src_port)
	TextView tv_src_port;
	@ViewById(R.id.tv_dest_ip)
	TextView tv_dest_ip;
	@ViewById(R.id.tv_dest_port)
	TextView tv_dest_port;
	@ViewById(R.id.ll_dkys_xiangqing)
	LinearLayout ll_dkys_xiangqing;
	@ViewById(R.id.tv_dkys_delete)
	TextView tv_dkys_delete;
	/**
	 * Id of the rule last tapped in the list; the delete button sends this value, so it must be
	 * set by a row tap before delete means anything.
	 */
	int dkys_id;
	@ViewById(R.id.tv_xychoose)
	TextView tv_xychoose;
	/**
	 * Index into R.array.dkys_xieyi, mapped at add time to the protocol string: 0 gives "tcpudp",
	 * 1 "tcp", 2 "udp"; it stays 0 until a choice is confirmed.
	 */
	int whichID;
	String choosexieyi;
	boolean isRemote = false;
	private Context context;
	/**
	 * Overwritten in onCreate from KIRouterService.isTiyanSw() and passed to each Log.writeLogInfo
	 * call in this class.
	 */
	boolean tiyan = true;// 体验功能

	/**
	 * Built when the activity is created, so it handles messages on the main thread; the worker
	 * threads only post to it and never touch views themselves.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 端口映射列表
				String m = msg.obj.toString();
				// Cleared before parsing so a refetch replaces the rows instead of appending; if
				// parsing then fails, the list stays empty.
				if (!li.isEmpty()) {
					li.clear();
				}
				try {

					JSONObject job = new JSONObject(m);

					JSONArray ja = job.getJSONArray("result");
					// An empty array hides the list view, and li has already been cleared, so no
					// stale rows remain.
					if (ja.length() == 0) {
						lv_dkys.setVisibility(View.GONE);
					} else {
						lv_dkys.setVisibility(View.VISIBLE);
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							// Each getString or getInt throws JSONException on a missing key,
							// which ends the loop; rows added before that stay in li.
							String name = jb.getString("name");
							String dest_ip = jb.getString("dest_ip");
							int src_port = jb.getInt("src_port");
							int dest_port = jb.getInt("dest_port");
							String proto = jb.getString("proto");
							int id = jb.getInt("id");

							dkysInfo = new DkysInfo(name, proto, src_port,
									dest_ip, dest_port, id);
							li.add(dkysInfo);
							// 适配器
							sadapter = new ExpressAdapter(DkysActivity.this,
									li);
							sadapter.notifyDataSetChanged();
							lv_dkys.setAdapter(sadapter);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 2:
				// 添加端口映射
				String n = msg.obj.toString();
				try {
					JSONObject job = new JSONObject(n);
					if (job.has("error") && job.has("result")) {
						String error = job.getString("error");
						int result = job.getInt("result");
						// Success needs both a JSON null error, which getString returns as the
						// text "null", and result 101; for example {"error":null,"result":101}
						// clears the form and returns to the list.
						if (error.equals("null") && result == 101) {
							NetworkUtils.toast(DkysActivity.this,
									R.string.dkys_add_ok, Toast.LENGTH_SHORT);
							ll_dkys_add.setVisibility(View.GONE);
							ll_dkys_info.setVisibility(View.VISIBLE);
							// 清空
							et_dkys_name.setText("");
							tv_xychoose.setText("");
							et_src_port.setText("");
							et_dest_ip.setText("");
							et_dest_port.setText("");
						} else {
							NetworkUtils.toast(DkysActivity.this,
									R.string.dkys_add_error, Toast.LENGTH_SHORT);
							// This break skips addListener, so a failed add leaves the list as it
							// was; a reply without error or result still falls through to the
							// refetch.
							break;
						}
					}
					addListener();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 3:
				// 删除
				String s = msg.obj.toString();
				try {
					JSONObject job = new JSONObject(s);
					if (job.has("error") && job.has("result")) {
						String error = job.getString("error");
						int result = job.getInt("result");
						// Only success is acted on; any other reply shows no message, and the list
						// is refetched below either way.
						if (error.equals("null") && result == 101) {
							NetworkUtils.toast(DkysActivity.this,
									R.string.dkys_delete_ok, Toast.LENGTH_SHORT);
							ll_dkys_xiangqing.setVisibility(View.GONE);
							ll_dkys_info.setVisibility(View.VISIBLE);
						}
					}
					addListener();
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
		// 体验功能 获得状态
		tiyan = KIRouterService.isTiyanSw();

		init(host);

	}

	/**
	 * Runs once the views are injected and again after add and delete replies; a null reply logs
	 * and posts nothing, so the list keeps its current rows.
	 */
	@AfterViews
	void addListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 端口映射列表
				JSONObject json = KIRouterService.getRouterService()
						.router_dmz_port_forward_info(lan_sessiondId);
				if (json != null) {
					Message msg = handler.obtainMessage(1, json);
					handler.sendMessage(msg);
				} else {
					Log.writeLogInfo(context, tiyan, 2);
				}
			}
		}).start();

	}

	@Click({ R.id.layout_dkys_back, R.id.bt_dkys, R.id.layout_dkys_add_back,
			R.id.ll_dkys_xieyi, R.id.tv_dkys_add,
			R.id.layout_dkys_xiangqing_back })
	void dkysBack(View v) {
		switch (v.getId()) {
		case R.id.layout_dkys_back:
			// Both calls run, so the activity is finished even if onBackPressed does not close it.
			onBackPressed();
			finish();
			break;
		case R.id.bt_dkys:
			ll_dkys_info.setVisibility(View.GONE);
			ll_dkys_add.setVisibility(View.VISIBLE);
			Log.writeLogInfo(context, tiyan, 0);
			break;
		case R.id.layout_dkys_add_back:
			ll_dkys_add.setVisibility(View.GONE);
			ll_dkys_info.setVisibility(View.VISIBLE);
			break;
		case R.id.ll_dkys_xieyi:
			// The pick starts at the dialog's initially checked item 0 and becomes whichID only on
			// confirm, so confirming without tapping another item picks index 0 and a cancel
			// changes nothing.
			final int[] picked = { 0 };
			final String[] items = getResources().getStringArray(
					R.array.dkys_xieyi);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dkys_xychoose).setSingleChoiceItems(
					items, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							picked[0] = which;
						}
					});

			builder.setPositiveButton(R.string.dialog_queding,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							whichID = picked[0];
							tv_xychoose.setText(items[whichID]);
						}
					}).setNegativeButton(R.string.wenjian_quxiao, null);
			builder.show();
			Log.writeLogInfo(context, tiyan, 0);
			break;
		case R.id.tv_dkys_add:
			// 添加端口映射
			if (!TextUtils.isEmpty(tv_xychoose.getText().toString())) {
				if (whichID == 0) {
					choosexieyi = "tcpudp";
				} else if (whichID == 1) {
					choosexieyi = "tcp";
				} else if (whichID == 2) {
					choosexieyi = "udp";
				}
				// The ports are read here, so a field that holds no number is told instead of
				// stopping the app on the request thread.
				final int src_port, dest_port;
				try {
					src_port = Integer.valueOf(et_src_port.getText().toString());
					dest_port = Integer.valueOf(et_dest_port.getText().toString());
				} catch (NumberFormatException e) {
					NetworkUtils.toast(DkysActivity.this, R.string.dkys_add_error, Toast.LENGTH_SHORT);
					break;
				}
				// The name and destination IP are read from their fields on this worker thread
				// when the request is built; a null reply logs and posts nothing.
				new Thread(new Runnable() {
					@Override
					public void run() {

						JSONObject json_add = KIRouterService
								.getRouterService()
								.router_dmz_port_forward_add(
										lan_sessiondId,
										et_dkys_name.getText().toString(),
										choosexieyi,
										src_port,
										et_dest_ip.getText().toString(),
										dest_port);
						if (json_add != null) {
							Message msg = handler.obtainMessage(2, json_add);
							handler.sendMessage(msg);
						} else {
							Log.writeLogInfo(context, tiyan, 2);
						}

					}
				}).start();
				// Logged as soon as the request thread starts, whatever its result.
				Log.writeLogInfo(context, tiyan, 0);
			}
			break;
		case R.id.layout_dkys_xiangqing_back:
			// 端口映射详情返回
			ll_dkys_xiangqing.setVisibility(View.GONE);
			ll_dkys_info.setVisibility(View.VISIBLE);
			break;
		}

	};

	/**
	 * 端口映射列表
	 */
	class ExpressAdapter extends SMBaseAdapter {

		String time;

		public ExpressAdapter(Context ct, List<DkysInfo> li) {
			super(ct, li);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ct, R.layout.list_ssid, null);
			}
			String name = DkysActivity.this.li.get(position).getName();
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_lv_ssidname);
			tv_name.setText(name);
			// 点击端口映射列表item进入详情
			lv_dkys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Fills the detail panel from the tapped row of li and stores its id in dkys_id
				// for the delete button.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 设置显示端口映射详情
					ll_dkys_info.setVisibility(View.GONE);
					ll_dkys_xiangqing.setVisibility(View.VISIBLE);

					tv_dkys_name.setText(DkysActivity.this.li.get(position).getName());
					tv_dkys_xieyi.setText(DkysActivity.this.li.get(position).getProto());
					tv_src_port.setText(String.valueOf(DkysActivity.this.li.get(position)
							.getSrc_port()));
					tv_dest_ip.setText(DkysActivity.this.li.get(position).getDest_ip());
					tv_dest_port.setText(String.valueOf(DkysActivity.this.li.get(position)
							.getDest_port()));
					dkys_id = DkysActivity.this.li.get(position).getId();
					Log.writeLogInfo(context, tiyan, 0);
				}
			});

			// 点击删除按钮删除此条端口映射
			tv_dkys_delete.setOnClickListener(new View.OnClickListener() {

				// Sends the current dkys_id; a null reply is dropped without a message or log, and
				// the detail panel stays open.
				@Override
				public void onClick(View v) {

					new Thread(new Runnable() {

						@Override
						public void run() {
							JSONObject json_delete = KIRouterService
									.getRouterService()
									.router_dmz_port_forward_del(lan_sessiondId,
											dkys_id);
							if (json_delete != null) {
								Message msg = handler
										.obtainMessage(3, json_delete);
								handler.sendMessage(msg);
							}

						}
					}).start();
					Log.writeLogInfo(context, tiyan, 0);
				}
			});
			return convertView;
		}

	}

}
