/*
 * Copies data between two router disks chosen from a list, and shows the copy's progress. On
 * create, it reads session and disk data from shared preferences and starts copyInfoPoller. Once a
 * second, the poller fetches copy info on a worker thread and hands the JSON reply to shandler.
 * Status 1 locks both choice rows and runs the animation; status 0 or 2 stops the poll and unlocks
 * them. Tapping a choice row parses the stored disk array into li and shows it, and a checked row
 * in ExpAdapter writes its disk name into the text that pickingDestination selects. The start
 * button sends both texts as a copy request, and handler restarts polling once the reply arrives.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.base.Zhuangtai;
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

@EActivity(R.layout.activity_camera)
public class CameraActivity extends BaseActivity {
	/**
	 * Static so the static ExpAdapter can reach these views; each new activity instance overwrites
	 * them when its views are bound.
	 */
	@ViewById(R.id.bt_camera_start)
	static Button bt_camera_start;
	@ViewById(R.id.tv_camera_what)
	static TextView tv_camera_what;
	@ViewById(R.id.tv_camera_where)
	static TextView tv_camera_where;
	@ViewById(R.id.ll_camera)
	static LinearLayout ll_camera;
	@ViewById(R.id.rl_progress)
	static RelativeLayout rl_progress;
	@ViewById(R.id.tv_jindu)
	static TextView tv_jindu;
	@ViewById(R.id.ll_camera_choose)
	static LinearLayout ll_camera_choose;
	@ViewById(R.id.lv_camera_choose)
	ListView lv_camera_choose;
	@ViewById(R.id.layout_choose_back)
	LinearLayout layout_choose_back;
	@ViewById(R.id.image_camera)
	ImageView image_camera;
	@ViewById(R.id.camera_progressBar)
	static ProgressBar camera_progressBar;
	@ViewById(R.id.rl_choosewhat)
	static RelativeLayout rl_choosewhat;
	@ViewById(R.id.rl_choosewhere)
	static RelativeLayout rl_choosewhere;
	List<String> choose = new ArrayList<String>();
	static String lan_sessionId;
	String host;
	String sessionid;
	String userId;
	String deviceId;
	static Context context;
	private RouterNetService netService;
	boolean isRemote = false;
	boolean tiyan = true;
	/**
	 * Rows shown by ExpAdapter; cleared and refilled from cipan each time a choice row parses it.
	 */
	public static List<Zhuangtai> li = new ArrayList<Zhuangtai>();
	ExpAdapter eadapter;
	private AnimationDrawable animationDrawable;
	private AlertDialog dialog;
	private AlertDialog mDialog;
	/**
	 * False when the list was opened from rl_choosewhere and true when opened from rl_choosewhat;
	 * ExpAdapter's check listener reads it to pick which text to fill.
	 */
	static boolean pickingDestination = false;
	/**
	 * Set when the copy request's reply arrives, and cleared on an error reply or on leaving; only
	 * while it is set does a status 2 show the finished toast.
	 */
	static boolean copyRequested = false;
	SharedPreferences sp;
	/**
	 * Scratch values for the disk being parsed; after a parse they hold the last disk in the
	 * array.
	 */
	long total;
	long free;
	long used;
	String devName;
	String filesystem;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Handles the reply to the copy request (null when none came). An "error" that does not
		// print as "null" (JSON null or the literal string "null"), or no reply, is told as a
		// failed copy. Polling restarts in every case, so its status 0 or 2 unlocks the choices.
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String m = String.valueOf(msg.obj);
				// Disabled even on success; only a pick made from the "what" row enables the
				// button again.
				bt_camera_start.setEnabled(false);
				NetworkUtils.stopProgressDialog();
				copyRequested = true;
				try {
					JSONObject jo = new JSONObject(m);
					if (jo.has("error")) {
						Object error = jo.get("error");
						if (!error.toString().equals("null")) {
							copyRequested = false;
							NetworkUtils.toast(context, R.string.toast_copy_error, Toast.LENGTH_SHORT);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.writeLogInfo(context, tiyan, 2);
					copyRequested = false;
					NetworkUtils.toast(context, R.string.toast_copy_error, Toast.LENGTH_SHORT);
				}
				new Thread(copyInfoPoller).start();
				break;
			}
		}
	};
	/**
	 * Runs on the main thread with each copy-info reply. A missing "result", "progress" or
	 * "status" key throws JSONException and skips every UI change for that reply.
	 */
	private Handler shandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String mm = msg.obj.toString();
				try {
					JSONObject jb = new JSONObject(mm);
					JSONObject jb1 = jb.getJSONObject("result");
					int porgress = jb1.getInt("progress");
					int status = jb1.getInt("status");
					// Shown for every reply that parses, then hidden again below for status 0 or
					// 2.
					rl_progress.setVisibility(View.VISIBLE);
					camera_progressBar.setPressed(true);
					if (status == 2) {
						// Stops the self-rescheduling poll loop. Without this, copyInfoPoller would
						// keep reposting itself every second.
						shandler.removeCallbacks(copyInfoPoller);
						if (copyRequested == true) {
							NetworkUtils.toast(context, R.string.toast_copy_over, Toast.LENGTH_SHORT);
						}
						rl_progress.setVisibility(View.GONE);
						bt_camera_start.setVisibility(View.GONE);
						rl_choosewhat.setEnabled(true);
						rl_choosewhere.setEnabled(true);
						tv_camera_what.setText(R.string.camera_choose_dianji);
						tv_camera_where.setText(R.string.camera_choose_dianji);
						// The image is reset only if the animation is running, so a status 2
						// received while idle leaves it as it is.
						if (animationDrawable != null && animationDrawable.isRunning()) {
							stopImageChange();
							image_camera.setImageResource(R.drawable.camera1);
						}

					} else if (status == 0) {
						// Unlocks the rows like status 2, but keeps both texts and the image, and
						// shows no toast.
						shandler.removeCallbacks(copyInfoPoller);
						rl_progress.setVisibility(View.GONE);
						bt_camera_start.setVisibility(View.GONE);
						rl_choosewhat.setEnabled(true);
						rl_choosewhere.setEnabled(true);

					} else if (status == 1) {
						// Status 1 arrives on every poll while copying, so this branch runs about
						// once a second.
						rl_choosewhat.setEnabled(false);
						rl_choosewhere.setEnabled(false);
						tv_camera_what.setText(R.string.camera_bfing);
						tv_camera_where.setText(R.string.camera_bfing);
						startImageChange();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.writeLogInfo(context, tiyan, 2);
				}
				break;
			}

		}
	};
	/**
	 * The first run happens on the thread that starts it; later runs come from shandler's queue.
	 * Removing before reposting keeps at most one pending repost, even if the poller is started
	 * again while a repost is queued.
	 */
	private Runnable copyInfoPoller = new Runnable() {
		@Override
		public void run() {
			// getInfo starts its own thread, so this run returns at once and does not wait for the
			// reply.
			getInfo();
			shandler.removeCallbacks(copyInfoPoller);
			shandler.postDelayed(this, 1000);
		}
	};

	protected void init(String host) {
		upRouterService();
	}

	public void upRouterService() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除系统自定义标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Every value comes from the "lan_session" preferences file; a missing key becomes an
		// empty string or false.
		sp = getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		lan_sessionId = sp.getString("r_session", "");
		host = sp.getString("host", "");
		userId = sp.getString("userId", "");
		deviceId = sp.getString("sysid", "");
		sessionid = sp.getString("sessionid", "");
		isRemote = sp.getBoolean("isRemote", false);
		// JSON array of disks, parsed by both choice rows; an empty value means nothing is parsed.
		cipan = sp.getString("cipan", "");
		init(host);
		// Kept statically for the handlers, the adapter and the log calls.
		context = this;
		tiyan = KIRouterService.isTiyanSw();
		// Replies are delivered through shandler on the main thread, so they are handled only
		// after onCreate returns.
		new Thread(copyInfoPoller).start();
	}

	@AfterViews
	void addListener() {
		// Unlike the other row, this one opens the list even when cipan is empty, and then shows
		// whatever li last held.
		rl_choosewhere.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cipan != null && !cipan.equals("")) {
					li.clear();
					JSONArray jo;
					try {
						jo = new JSONArray(cipan);
						// A new adapter is built and set for every disk, and the last one holds
						// the full li. A JSONException partway through keeps the disks already
						// added.
						for (int i = 0; i < jo.length(); i++) {
							JSONObject dev = (JSONObject) jo.get(i);
							total = dev.getLong("total");
							free = dev.getLong("free");
							used = dev.getLong("used");
							devName = dev.getString("dev");
							filesystem = dev.getString("filesystem");
							Zhuangtai zt = new Zhuangtai(devName, total, free, used, filesystem);
							li.add(zt);
							eadapter = new ExpAdapter(CameraActivity.this, li);
							choose.add(dev.getString("dev"));
							lv_camera_choose.setAdapter(eadapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.writeLogInfo(context, tiyan, 2);
					}
				}
				ll_camera.setVisibility(View.GONE);
				ll_camera_choose.setVisibility(View.VISIBLE);
				// False makes a pick fill tv_camera_where, which click() sends as sour.
				pickingDestination = false;
				Log.writeLogInfo(context, tiyan, 0);
			}
		});
		rl_choosewhat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拷贝内容
				if (cipan != null && !cipan.equals("")) {
					// Same parsing as the other row, but here the list opens only when cipan is
					// not empty.
					li.clear();
					JSONArray jo;
					try {
						jo = new JSONArray(cipan);
						for (int i = 0; i < jo.length(); i++) {
							JSONObject dev = (JSONObject) jo.get(i);
							total = dev.getLong("total");
							free = dev.getLong("free");
							used = dev.getLong("used");
							devName = dev.getString("dev");
							filesystem = dev.getString("filesystem");
							Zhuangtai zt = new Zhuangtai(devName, total, free, used, filesystem);
							li.add(zt);
							eadapter = new ExpAdapter(CameraActivity.this, li);
							choose.add(dev.getString("dev"));
							lv_camera_choose.setAdapter(eadapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.writeLogInfo(context, tiyan, 2);
					}
					ll_camera.setVisibility(View.GONE);
					ll_camera_choose.setVisibility(View.VISIBLE);
					// True makes a pick fill tv_camera_what, which click() sends as dest, and also
					// shows the start button.
					pickingDestination = true;
					Log.writeLogInfo(context, tiyan, 0);
				}
			}
		});
	}

	/**
	 * The cast needs camera_change to be an animation drawable; otherwise it throws
	 * ClassCastException.
	 */
	private void startImageChange() {
		image_camera.setImageResource(R.drawable.camera_change);
		animationDrawable = (AnimationDrawable) image_camera.getDrawable();
		animationDrawable.start();
	}

	/**
	 * Reads whatever drawable the view holds now, so it must run while camera_change is still set;
	 * both callers first check that the animation is running.
	 */
	private void stopImageChange() {
		animationDrawable = (AnimationDrawable) image_camera.getDrawable();
		animationDrawable.stop();
	}

	String cipan;

	/**
	 * A null reply is dropped. Polling goes on because copyInfoPoller has already reposted itself.
	 */
	void getInfo() {
		new Thread(new Runnable() {
			public void run() {
				// Runs on its own thread so the service call blocks neither the main thread nor
				// the poller.
				final JSONObject reply = KIRouterService.getRouterService().router_disk_copy_info(lan_sessionId);
				if (reply != null) {
					Message msg = shandler.obtainMessage(1, reply);
					CameraActivity.this.shandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Click({ R.id.layout_camera_back, R.id.bt_camera_start, R.id.layout_choose_back })
	void click(View v) {
		switch (v.getId()) {
		case R.id.layout_camera_back:
			if (animationDrawable != null && animationDrawable.isRunning()) {
				stopImageChange();
			}
			onBackPressed();
			copyRequested = false;
			// Stops the queued repost so polling does not go on after leaving; a fetch already
			// started can still post a reply.
			shandler.removeCallbacks(copyInfoPoller);
			finish();
			break;
		case R.id.bt_camera_start:
			// dest is the text of the "what" row and sour the text of the "where" row;
			// router_disk_copy takes them in (sour, dest) order.
			final String dest = tv_camera_what.getText().toString();

			final String sour = tv_camera_where.getText().toString();
			// Equal texts, including both fields still showing the same prompt after a reset,
			// block the copy, and so does a source still showing the prompt.
			if (dest.equals(sour)) {
				NetworkUtils.toast(this, R.string.toast_cipanname_not, Toast.LENGTH_SHORT);
			} else if (sour.equals(getString(R.string.camera_choose_dianji))) {
				NetworkUtils.toast(this, R.string.toast_cipan_nochoose, Toast.LENGTH_SHORT);
			} else {
				NetworkUtils.startProgressDialog(R.string.progress_jiazai, this);
				bt_camera_start.setVisibility(View.GONE);
				// The rows stay locked until a polled status of 0 or 2 unlocks them.
				rl_choosewhat.setEnabled(false);
				rl_choosewhere.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final JSONObject reply = KIRouterService.getRouterService().router_disk_copy(lan_sessionId, sour,
								dest, 0);
						Message msg = handler.obtainMessage(1, reply);
						CameraActivity.this.handler.sendMessage(msg);
					}
				}).start();
			}
			// Logged for every tap of start, including taps blocked by the checks above.
			Log.writeLogInfo(context, true, 0);
			break;
		case R.id.layout_choose_back:
			ll_camera_choose.setVisibility(View.GONE);
			ll_camera.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Static, so it reaches the activity only through the static views, flags and context declared
	 * above.
	 */
	static class ExpAdapter extends SMBaseAdapter {

		public ExpAdapter(Context ct, List<Zhuangtai> li) {
			super(ct, li);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a view only when none is given to recycle; the child views are looked up
			// again on every call.
			if (convertView == null) {
				convertView = View.inflate(ct, R.layout.choose, null);
			}
			TextView tv_dev = (TextView) convertView.findViewById(R.id.tv_dev_choose);
			TextView tv_total = (TextView) convertView.findViewById(R.id.tv_total_choose);
			TextView tv_free = (TextView) convertView.findViewById(R.id.tv_free_choose);
			ProgressBar progress_cipan = (ProgressBar) convertView.findViewById(R.id.progress_cipan_choose);
			CheckBox cb_choose_camera = (CheckBox) convertView.findViewById(R.id.cb_choose_camera);
			tv_dev.setText(li.get(position).getDev());
			tv_total.setText(NetworkUtils.getHuamSize(li.get(position).getTotal()));
			tv_free.setText(NetworkUtils.getHuamSize(li.get(position).getFree()));
			// A zero total leaves the bar untouched instead of dividing by zero. For example, used
			// 30 of total 120 gives 0.25 * 100 = 25.
			if (li.get(position).getTotal() != 0) {
				progress_cipan.setProgress((int) (((float) li.get(position).getUsed() / li
						.get(position).getTotal()) * 100));
			}
			// Replaced on every bind so the captured position matches the row now shown.
			cb_choose_camera.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only checking acts; unchecking only logs. Which text gets the disk name
					// follows pickingDestination, set by the row that opened the list.
					if (isChecked) {
						ll_camera.setVisibility(View.VISIBLE);
						ll_camera_choose.setVisibility(View.GONE);
						if (pickingDestination == false) {
							tv_camera_where.setText(li.get(position).getDev());
						} else {
							tv_camera_what.setText(li.get(position).getDev());
							// The start button appears only after a disk is picked from the "what"
							// row.
							bt_camera_start.setVisibility(View.VISIBLE);
							bt_camera_start.setEnabled(true);
						}
					}
					Log.writeLogInfo(context, true, 0);
				}
			});
			return convertView;
		}

	}

}
