/*
 * Shows a three-page swipeable guide with one dot per page, and from its last page connects to a
 * local router before moving on. The start button on page three saves a guide flag, shows a
 * progress dialog and, on a worker thread, discovers devices, logs into the first one found over
 * HTTP and posts a result code to the main-thread handler. Code 3 opens MainActivity_ with the
 * host and session; 7 (no device or no session) and 8 (login rejected) open LoginActivity with
 * different flags. The worker writes host and r_session before posting, and the handler reads
 * both, along with the page-three checkbox.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：应用引导界面
 */
public class YindaoActivity extends BaseActivity  {
       
	/**
	 * Preferences file "lan_session": the worker thread writes isRemote here and the handler
	 * writes the checkbox state as "tiyan".
	 */
	static SharedPreferences sess;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The framework only accepts a window feature request before content is set, so this must
		// stay ahead of setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sess = getSharedPreferences("lan_session", Activity.MODE_PRIVATE);
		// Kept so the progress dialog, the log call and the handler, which run outside onCreate,
		// have an activity context.
		context=this;

		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.viewpager_1, null));
		pageViews.add(inflater.inflate(R.layout.viewpager_2, null));
		pageViews.add(inflater.inflate(R.layout.viewpager_3, null));
		// One indicator per page, so an index from onPageSelected addresses both pageViews and
		// imageViews.
		imageViews = new ImageView[pageViews.size()];
		
		viewPics = (ViewGroup) inflater.inflate(R.layout.activity_yindao, null);
		viewPoints = (ViewGroup) viewPics.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) viewPics.findViewById(R.id.guidePages);
		
		// Builds the dots: page 0 starts with f1, the selected look, and the rest with f2.
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(YindaoActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			imageView.setPadding(40, 0, 40, 10);
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.f1);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.f2);
			}
			viewPoints.addView(imageViews[i]);
		}
		setContentView(viewPics);

		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());

	}

	/**
	 * Writes the string "false" under guide_activity in "my_pref"; commit writes synchronously,
	 * before the network work starts.
	 */
	private void setGuided() {
		SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_GUIDE_ACTIVITY, "false");

		editor.commit();
	}

	/**
	 * Serves the three views inflated in onCreate rather than making new ones, so destroyItem
	 * detaches a view and instantiateItem attaches the same instance again.
	 */
	class GuidePageAdapter extends PagerAdapter {

		
		
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity works because instantiateItem returns the page view itself as the key.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			

			return super.getItemPosition(object);
			 
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View guidePages, int position) {
			((ViewPager) guidePages).addView(pageViews.get(position));
			// Position 2 is the last page. Its listeners are set again, and cb_tiyan is
			// reassigned, each time the pager instantiates it; findViewById on the pager reaches
			// the page just added.
			if (position == 2) {
				Button btn=(Button) guidePages.findViewById(R.id.bt_start);
				 cb_tiyan=(CheckBox) guidePages.findViewById(R.id.checkBox1);
				 TextView tv_tiyan=(TextView) guidePages.findViewById(R.id.tv_tiyan);
				 tv_tiyan.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(android.view.View v) {
						Intent it= new Intent(YindaoActivity.this,PersonTiYanActivity_.class);
						YindaoActivity.this.startActivity(it);
						Log.writeLogInfo(context, true, 0);
					}
				});
				 btn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						setGuided();

						NetworkUtils.startProgressDialog(R.string.progress_internet_zt,
								context);
						// Turns off the automatic network check before discovery begins.
						KIRouterService.setAutoCheckNetOff();
						new Thread(new Runnable() {

							@Override
							public void run() {
								RouterServiceImpl rs = new RouterServiceImpl();
								List<Device> devList = rs.discoverDevices(null, null);
								if (devList != null && devList.size() > 0) {
									Device dev = devList.get(0);
									// Only the first discovered device is used, and its address
									// becomes the host for the URL below and for the code 3
									// extras.
									host = dev.getAddr().getHostAddress();

									rs.setNetService(new RouterNetServiceHttpImpl(
											"http://" + host + ":80/gallatia.cgi"));
									JSONObject resp = rs.router_login("gallatia", "gallatia");
									if (resp == null) {
										 Message message = handler.obtainMessage(8);
											handler.sendMessage(message);
										
									} else {
										try {
											// A non-null "error" value means the login was
											// refused, which is reported as code 8, the same as a
											// null response.
											if (resp.get("error") != JSONObject.NULL) {
												resp.getInt("error");
												 Message message = handler.obtainMessage(8);
													handler.sendMessage(message);
												return;
											}
											JSONObject result = (JSONObject) resp.get("result");
											 r_session = result.getString("r_session");
											if (r_session == null) {
												Message message = handler.obtainMessage(7);
												handler.sendMessage(message);

											} else {
												// Records local mode in "lan_session" before posting
												// success, so the stored value is in place when
												// MainActivity_ starts.
												isRemote = false;
												sess.edit()
														.putBoolean("isRemote", isRemote)
														.commit();
												// The session travels as the message object, but the
												// handler reads the r_session field set just above.
												Message message = handler.obtainMessage(3,
														r_session);
												handler.sendMessage(message);
										
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}else{
									
									 Message message = handler.obtainMessage(7);
										handler.sendMessage(message);
								}
							}
						}).start();
							
						
					
					}
				 
				 });
			}
			
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
		@Override
		public Parcelable saveState() {

			return null;
		}

	}

	String host, r_session, sessionid, userId;

	Context context;

	boolean isRemote = false;
	/**
	 * A Handler built without a Looper binds to the constructing thread, here the main thread
	 * creating the activity, so every case below can touch views and start activities.
	 */
	private Handler handler = new Handler() {
		
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:

				NetworkUtils.stopProgressDialog();
				msg.obj.toString();
				// cb_tiyan is set once page three is instantiated; the start button sits on that
				// page, so it has been set whenever these codes arrive.
				sess.edit().putBoolean("tiyan", cb_tiyan.isChecked()).commit();
				Intent it = new Intent(YindaoActivity.this,
						MainActivity_.class);
				
				it.putExtra("host", host);
				it.putExtra("r_session", r_session);
				it.putExtra("userId", userId);
				it.putExtra("sessionid", sessionid);
				YindaoActivity.this.startActivity(it);
				YindaoActivity.this.finish();
				break;
			case 7:
				
				NetworkUtils.stopProgressDialog();
				sess.edit().putBoolean("tiyan", cb_tiyan.isChecked()).commit();
				// 处理失败，跳转登录界面
				Intent mIntent = new Intent();
				mIntent.setClass(YindaoActivity.this, LoginActivity.class);
				// first_notlan marks the no-device or no-session path; code 8 below sets
				// password_error instead.
				mIntent.putExtra("first_notlan", true);

				YindaoActivity.this.startActivity(mIntent);
				YindaoActivity.this.finish();
				break;
			case 8:
				
				NetworkUtils.stopProgressDialog();
				sess.edit().putBoolean("tiyan", cb_tiyan.isChecked()).commit();
				 Intent intent=new Intent();
				 intent.setClass(YindaoActivity.this, LoginActivity.class);
				 intent.putExtra("password_error",true);
				 YindaoActivity.this.startActivity(intent);
				 YindaoActivity.this.finish();
				break;
			default:
				break;
			}
		}

	};
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Marks the selected dot f1 and each other dot f2; imageViews[position] gets f1 on
			// every pass, which leaves the same result as setting it once.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position].setBackgroundResource(R.drawable.f1);
				if (position != i) {
					imageViews[i].setBackgroundResource(R.drawable.f2);
				}
			}
		}

	}

	/**
	 * Shared with setGuided: the preferences file name and the key it writes.
	 */
	final private static String SHAREDPREFERENCES_NAME = "my_pref";
	final private static String KEY_GUIDE_ACTIVITY = "guide_activity";

	private ViewPager viewPager;
	private ViewGroup viewPoints;
	private ViewGroup viewPics;
	private ArrayList<View> pageViews;
	private ImageView imageView;
	private ImageView[] imageViews;
	/**
	 * Public and static, and assigned only in instantiateItem for page three.
	 */
	public static CheckBox cb_tiyan;

}
