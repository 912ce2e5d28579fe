/*
 * Lists the devices attached to the router and lets the user open one device and switch its
 * internet and storage flags. loadDevices checks the network, opens a progress dialog and runs
 * shuaxin on a worker thread; shuaxin asks the router for device info and posts message 1 with the
 * reply or 2 on failure to handler, which closes the dialog and either rebuilds li and the list
 * adapter or shows an error toast. Tapping a row fills the detail panel ll_xiangxi and hides
 * ll_shebei; flipping a switch sends the new flag on a worker thread and, on a non-null reply,
 * calls shuaxin again to refresh the list.
 */
package com.gallatia.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.adapter.WiperSwitch;
import com.gallatia.base.ShebeiInfo;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.MainActivity;
import com.gallatia.view.R;
import com.lidroid.xutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.luyou_layout)
public class LuyouFragment extends Fragment {
	@ViewById(R.id.lv_shebei)
	ListView lv_shebei;
	@ViewById(R.id.ll_shebei)
	LinearLayout ll_shebei;
	@ViewById(R.id.ll_xiangxi)
	LinearLayout ll_xiangxi;
	@ViewById(R.id.im_shebei_back)
	LinearLayout im_shebei_back;
	@ViewById(R.id.sw_internet1)
	WiperSwitch sw_internet;
	@ViewById(R.id.sw_gongxiang1)
	WiperSwitch sw_gongxiang;
	@ViewById(R.id.tv_shebei_name)
	TextView tv_shebei_name;
	@ViewById(R.id.tv_sbname)
	TextView tv_sbname;
	@ViewById(R.id.tv_sbip)
	TextView tv_sbip;
	@ViewById(R.id.tv_sbmac)
	TextView tv_sbmac;
	/**
	 * Device icon in the detail panel, chosen with the same name rules as the list rows.
	 */
	@ViewById(R.id.im_xianshishouji)
	static ImageView im_xianshishouji;
	private ExpressAdapter sadapter;
	private Context context;
	/**
	 * Shared list: handler refills it, the adapter reads it, and the row and switch listeners look
	 * up the chosen device in it by index.
	 */
	public List<ShebeiInfo> li = new ArrayList<ShebeiInfo>();
	AlertDialog dialog;
	SharedPreferences sp;
	String lan_sessiondId;
	String host;
	String userId;
	String deviceId;
	String sessionid;
	boolean isRemote=false;

	protected void init(String host2) {
		upRouterService();
	}

	public void upRouterService() {
	}

	private RouterNetService netService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.luyou_layout, container, false);
		ViewUtils.inject(this, view);
		// Kept for the log calls made from the row and switch listeners.
		context = getActivity();
		sp = getActivity().getSharedPreferences("lan_session",
				Context.MODE_PRIVATE);
		lan_sessiondId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote=sp.getBoolean("isRemote", false);
		init(host);
		// Runs during view creation, so the first fetch starts as soon as the screen is built.
		loadDevices();
		return view;
	}

	@AfterViews
	void after() {
	}

	@Click(R.id.im_shebei_back)
	void imageBack() {
		ll_xiangxi.setVisibility(View.GONE);
		ll_shebei.setVisibility(View.VISIBLE);
	}

	private void loadDevices() {
		// A 0 result from isNetworkAvailable skips the request and shows the data-error toast
		// without opening the progress dialog.
		if (NetworkUtils.isNetworkAvailable(getActivity()) == 0) {
			NetworkUtils.toast(getActivity(), R.string.toast_data_error, Toast.LENGTH_SHORT);
		} else {
			NetworkUtils.startProgressDialog(R.string.progress_getdata, getActivity());
			// shuaxin blocks on a network call, so it runs on its own thread and reports back only
			// through handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					shuaxin();
				}
			}).start();
		}
	}

	// Loads the attached device list; posts 1 with the reply or 2 on failure
	private void shuaxin() {
		// A null or empty session id never reaches the router; it goes straight to message 2.
		if (lan_sessiondId != null && !lan_sessiondId.equals("")) {
			JSONObject json2 = KIRouterService.getRouterService()
					.router_assoc_dev_info(lan_sessiondId, null);
			// isNull is true when "error" is absent or JSON null, so {"error":null,"result":{...}}
			// posts 1 while {"error":"x"} posts 2.
			if (json2 != null && json2.isNull("error")) {
				Message msg = handler.obtainMessage(1, json2);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage(2);
				handler.sendMessage(msg);
			}
		} else {
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the thread that constructs the
	 * fragment; shuaxin calls from any worker thread therefore update views on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				NetworkUtils.stopProgressDialog();
				JSONObject obj = (JSONObject) msg.obj;
				// li is cleared before parsing, so a JSONException partway leaves only the devices
				// read before it; the exception is printed and the dialog is already closed.
				li.clear();
				try {
					// Each entry of result.devices must hold name, mac, ip, connectTime, internet
					// and storage; a missing key throws and ends the loop.
					JSONArray devices = obj.getJSONObject("result").getJSONArray(
							"devices");
					for (int i = 0; i < devices.length(); i++) {
						JSONObject dev = (JSONObject) devices.get(i);
						String name = dev.getString("name");
						String mac = dev.getString("mac");
						String ip = dev.getString("ip");
						String time = dev.getString("connectTime");
						int internet = dev.getInt("internet");
						int storge = dev.getInt("storage");
						ShebeiInfo si = new ShebeiInfo(name, mac, ip, time,
								internet, storge);
						li.add(si);
						// A new adapter over li is set after each device is added, so once the
						// loop ends the list shows every parsed device.
						sadapter = new ExpressAdapter(getActivity(), li);
						sadapter.notifyDataSetChanged();
						lv_shebei.setAdapter(sadapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(getActivity(), R.string.toast_data_error, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	class ExpressAdapter extends SMBaseAdapter {
		String time;

		public ExpressAdapter(Context ct, List<ShebeiInfo> li) {
			super(ct, li);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one and inflates listview_shebei only
			// otherwise.
			if (convertView == null) {
				convertView = View.inflate(ct, R.layout.listview_shebei, null);
			}
			final String name = li.get(position).getName();
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			ImageView im_sjdn=(ImageView) convertView.findViewById(R.id.im_luyou_sjdn);
			tv_name.setText(li.get(position).getName());
			
			// Checks are case-sensitive and the first match wins: "Phone-7" gets sj, "MBR-01" gets
			// dn, and "phone" or "tablet" falls through to dnsj.
			if(name.contains("android")||name.contains("Phone")||name.contains("shouji")){
				im_sjdn.setImageResource(R.drawable.sj);
			}else if(name.contains("pc")||name.contains("PC")||name.contains("MBR")){
				im_sjdn.setImageResource(R.drawable.dn);
			}else{
				im_sjdn.setImageResource(R.drawable.dnsj);
			}

			// The ListView's item listener is set from getView, so each row rendered sets it
			// again; its own position parameter shadows getView's, so the tapped row is what the
			// detail panel and switches use.
			lv_shebei.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					tv_shebei_name.setText(li.get(position).getName());
					tv_sbname.setText(li.get(position).getName());
					if(li.get(position).getName().contains("android")||li.get(position).getName().contains("Phone")||li.get(position).getName().contains("shouji")){
						im_xianshishouji.setImageResource(R.drawable.sj);
					}else if(li.get(position).getName().contains("pc")||li.get(position).getName().contains("PC")||li.get(position).getName().contains("MBR")){
						im_xianshishouji.setImageResource(R.drawable.dn);
					}else{
						im_xianshishouji.setImageResource(R.drawable.dnsj);
					}
					tv_sbip.setText(li.get(position).getIp());
					tv_sbmac.setText(li.get(position).getMac());
					// Flag value 1 turns the switch on; any other value turns it off.
					if (li.get(position).getInternet() == 1) {
						sw_internet.setStatus(true);
					} else {
						sw_internet.setStatus(false);
					}

					if (li.get(position).getStorge() == 1) {
						sw_gongxiang.setStatus(true);
					} else {
						sw_gongxiang.setStatus(false);
					}
					ll_shebei.setVisibility(View.GONE);
					ll_xiangxi.setVisibility(View.VISIBLE);

					// These listeners close over the tapped row's position, so the MAC they send
					// is li.get(position) read when the worker thread runs.
					sw_internet
							.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {

								@Override
								public void onSwitchChanged(WiperSwitch wiperSwitch,
										int status) {
									// Status 1 sends flag 1 and anything else sends 0; for
									// example, switching internet on for row 2 calls
									// router_equip_internet(lan_sessiondId, li.get(2).getMac(),
									// 1).
									if (status == 1) {
										sw_internet.setStatus(true);
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												JSONObject internet = KIRouterService
														.getRouterService()
														.router_equip_internet(
																lan_sessiondId,
																li.get(position)
																		.getMac(),
																1);
												// Only a non-null reply triggers shuaxin, which runs
												// on this worker thread and refreshes li through
												// handler; a null reply leaves the list unchanged
												// and shows nothing.
												if (internet != null) {
													shuaxin();
												}
											}
										}).start();
									} else {
										sw_internet.setStatus(false);
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												JSONObject internet = KIRouterService
														.getRouterService()
														.router_equip_internet(
																lan_sessiondId,
																li.get(position)
																		.getMac(),
																0);
												if (internet != null) {
													shuaxin();
												}
											}
										}).start();
									}
									Log.writeLogInfo(context,MainActivity.tiyan,0);
								}
							});
					sw_gongxiang
							.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {

								@Override
								public void onSwitchChanged(WiperSwitch wiperSwitch,
										int status) {
									// Same steps as the internet switch, but through
									// router_equip_storage for the storage flag.
									if (status == 1) {
										sw_gongxiang.setStatus(true);
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												JSONObject storage = KIRouterService
														.getRouterService()
														.router_equip_storage(
																lan_sessiondId,
																li.get(position)
																		.getMac(),
																1);
												if (storage != null) {
													shuaxin();
												}
											}
										}).start();
									} else {
										sw_gongxiang.setStatus(false);
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												JSONObject storage = KIRouterService
														.getRouterService()
														.router_equip_storage(
																lan_sessiondId,
																li.get(position)
																		.getMac(),
																0);
												if (storage != null) {
													shuaxin();
												}
											}
										}).start();
									}
									Log.writeLogInfo(context,MainActivity.tiyan,0);
								}
							});
					// Logged once each time a device's detail panel is opened, separately from the
					// logs on each switch change.
					Log.writeLogInfo(context,MainActivity.tiyan,0);
				}
			});
			return convertView;
		}

	}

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
