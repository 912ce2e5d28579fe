/*
 * Hosts a web-based message centre in a WebView and steers back navigation through the page's own
 * script. onCreate opens the "test_db3" database through DatabaseHelper and the "last_num"
 * preferences. When the network is up, addListener loads loadUrl, exposes JsToJava to scripts as
 * "stub", and after each page from the same host finishes it calls phone_getMsgList with the user,
 * system and uuid ids. The back button and the back key both call phone_back(1) and, 100 ms later,
 * run back, which reads the isBack answer the page gave through jsMethod. The handler stores a
 * received message row and rebuilds list_message, which EmessageAdapter turns into list rows.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.gallatia.base.DatabaseHelper;
import com.gallatia.base.MessageInfo;
import com.gallatia.file.service.NetworkChangeServiece;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.utils.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_getmessage)
public class GetMessageActivity extends Activity {
	Context context;
	/**
	 * The timestamp is taken once when the activity object is created. Later reloads from back
	 * reuse this exact URL.
	 */
	String loadUrl = "http://msg.example/pushMsgCenter/message.html?xxx="+System.currentTimeMillis();
	KIServerServices kiServer=new KIServerServicesImpl();
	@ViewById(R.id.ll_message)
	static LinearLayout ll_message;
	@ViewById(R.id.ll_message_info)
	static LinearLayout ll_message_info;
	@ViewById(R.id.im_message_get)
	static ImageView im_message_get;
	@ViewById(R.id.wb_message)
	WebView wb_message;
	@ViewById(R.id.message_progress)
	ProgressBar message_progress;

	@ViewById(R.id.tv_message_xianshi)
	static TextView tv_message_xianshi;
	static SharedPreferences sp;
	EmessageAdapter madapter;
	List<MessageInfo> list_message=new ArrayList<MessageInfo>();
	/**
	 * Message ids that the adapter labels as read. As a static field it is shared by every
	 * instance of this activity.
	 */
	static List<Integer> list_num=new ArrayList<Integer>();
	Cursor cursor;
	SQLiteDatabase dbread;
	static SQLiteDatabase dbwrite;
	static DatabaseHelper database;
	JSONObject joc;
	int msgId;
	String msgContents;
	String fileUrl;
	String addTime;
	MessageInfo messageInfo;
	static SwipeMenuCreator creator;
	int num=0;
	// set by the page's answer on the bridge's thread, read on the main thread
	volatile boolean isBack=true;

	private Handler handler=new Handler(){
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// msg.obj is turned into text and parsed. "result" itself holds a JSON string,
					// which is parsed a second time.
					JSONObject job=new JSONObject(msg.obj.toString());
					if(job.has("result")){
						JSONObject job_result=new JSONObject(job.getString("result"));
						msgId=job_result.getInt("msgId");
						msgContents=job_result.getString("msgContents");
						fileUrl="http://msg.example/MsgPlat/"+job_result.getString("fileUrl");
						// addTime must contain a '.': the cut at the last dot turns "10:05:33.0"
						// into "10:05:33". Without a dot, substring(0,-1) throws
						// StringIndexOutOfBoundsException, which the JSONException catch does not
						// take.
						addTime=job_result.getString("addTime");
						//去掉时间的小数部分
						String msgtime=addTime.substring(0, addTime.lastIndexOf("."));
						ContentValues cv=new ContentValues();
						cv.put("msgId", Integer.valueOf(msgId));
						cv.put("msgInfo", msgContents);
						cv.put("msgUrl", fileUrl);
						cv.put("msgTime", msgtime);
						// Stores the message in the "message" table and remembers its id as
						// "keep_lastnum".
						dbwrite.insert("message", null, cv);
						sp.edit().putInt("keep_lastnum", msgId).commit();
						sp.edit().commit();
					}
					// Reads every row of the table, including the one just inserted, in query
					// order and appends each to list_message.
					Cursor msgCursor=dbread.query("message", null, null, null, null, null, null);
					while(msgCursor.moveToNext()){
						int mid=msgCursor.getInt(msgCursor.getColumnIndex("msgId"));
						String minfo=msgCursor.getString(msgCursor.getColumnIndex("msgInfo"));
						String murl=msgCursor.getString(msgCursor.getColumnIndex("msgUrl"));
						String mtime=msgCursor.getString(msgCursor.getColumnIndex("msgTime"));
						messageInfo=new MessageInfo(mid, minfo, murl, mtime);
						list_message.add(messageInfo);
					}
					madapter=new EmessageAdapter(context, list_message);
					dbwrite.close();
					dbread.close();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	private Handler shandler=new Handler(){
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Case 1 expects a Bitmap in msg.obj. Case 2 shows the load-error toast and hides
				// the progress bar.
				Bitmap myimg=(Bitmap) msg.obj;
				im_message_get.setImageBitmap(myimg);
				break;
			case 2:
				NetworkUtils.toast(context, R.string.toast_data_error, Toast.LENGTH_SHORT);
				message_progress.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sp=getSharedPreferences("last_num", Context.MODE_PRIVATE);
		context=this;
		database=new DatabaseHelper(this, "test_db3");//创建数据库
		dbwrite=database.getWritableDatabase();
		// Both handles come from the same helper; the write handle is static and shared.
		dbread=database.getReadableDatabase();

	}
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@AfterViews
	void addListener() {
		// With no network only a toast appears and no page is ever loaded, so getUrl stays null
		// and back later closes the screen.
		if(NetworkUtils.isNetworkAvailable(context)==0){//判断网络是否连接	
			NetworkUtils.toast(context, R.string.toast_data_error, Toast.LENGTH_SHORT);
		}else{
			WebSettings sws=wb_message.getSettings();//设置网页
			sws.setSupportZoom(true);
			sws.setJavaScriptEnabled(true); 
			// GBK is used for pages that declare no charset of their own.
			sws.setDefaultTextEncodingName("GBK");
			// Page scripts reach jsMethod through the name "stub".
			wb_message.addJavascriptInterface(new JsToJava(), "stub");
			wb_message.loadUrl(loadUrl);
			wb_message.setInitialScale(25);//初始缩放25%
			wb_message.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小  
			wb_message.setWebChromeClient(new WebChromeClient(){
				@Override 
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					// Returning true tells the WebView the alert is handled, so no alert dialog
					// appears.
					return true;
				} 
				
				@Override 
				public void onProgressChanged(WebView view, int progress) { 
					message_progress.setProgress(progress*100); 
					if(progress==100){
						message_progress.setVisibility(View.GONE);//加载完网页进度条消失  
					}  
				} 
			});
			wb_message.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link opens inside this WebView instead of an outside browser.
					view.loadUrl(url);
					return true;
				}
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Only pages on loadUrl's host get phone_getMsgList, so the user and device
					// ids are handed only to that host.
					if(isMessageHost(url)){
						view
						.loadUrl("javascript:phone_getMsgList('"
								+ NetworkChangeServiece.userId
								+ "','"
								+ KIRouterService.getSysId()
								+ "','"
								+ NetworkChangeServiece.uuId
								+ "');");
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					//加载失败显示
					view.loadDataWithBaseURL(null, "获取信息失败", "text/html", "utf-8", null);
					// The failure text replaces the page, so the user sees why the list is empty.
					NetworkUtils.toast(context, R.string.toast_data_error, Toast.LENGTH_SHORT);
					message_progress.setVisibility(View.GONE);
				}
			});
		}
	}
	public class JsToJava {
//		H5获取返回信息
		@JavascriptInterface  
		public void jsMethod(String paramFromJS) {
			// parseBoolean gives true only for "true" in any letter case; any other text, and
			// null, gives false. It runs on the WebView's bridge thread, which is why isBack is
			// volatile.
			isBack=Boolean.parseBoolean(paramFromJS);
			System.out.println("js返回结果"+paramFromJS);
		}
	}

	@Click({R.id.btn_getmessage_back,R.id.btn_messageinfo_back})
	void click_addListener(View view){
		switch (view.getId()) {
		case R.id.btn_getmessage_back:
			//等待js执行: the main thread stays free while the page answers through jsMethod
			wb_message.loadUrl("javascript:phone_back(1)");
			// The 100 ms delay gives the page time to answer through jsMethod. A later answer is
			// missed, and back uses the previous value, which starts as true.
			wb_message.postDelayed(back, 100);
			break;
		case R.id.btn_messageinfo_back:
			// Switches from the detail view back to the list and refreshes its rows.
			ll_message_info.setVisibility(View.GONE);
			ll_message.setVisibility(View.VISIBLE);
			madapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	// Back, once the page has answered phone_back: the list page (or no page at all, when
	// none could be loaded) closes the screen if the page agrees; another page goes back to
	// the list.
	private final Runnable back=new Runnable() {
		public void run() {
			// A null URL means no page ever loaded, which counts as being on the list page.
			if(wb_message.getUrl()==null||wb_message.getUrl().contains("message.html")){
				if(isBack){
					// Clears the new-message count before leaving.
					MainActivity.newMessageNum=0;
					onBackPressed();
					finish();
				}
			}else{
				// From any other page, back returns to the message list.
				wb_message.loadUrl(loadUrl);
			}
		}
	};
	private void list(){
		// Builds a swipe menu with one red "删除" item, 90 dp wide, with 18-size white text.
		creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create the item
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.RED));
				// set item width
				openItem.setWidth(dp2px(90));
				// set item title
				openItem.setTitle("删除");
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);
			}
		};
	}
	class EmessageAdapter extends BaseAdapter{
		private List<MessageInfo> list_message;
		private Context cit;
		public EmessageAdapter(Context ct,List<MessageInfo> list_message) {
			// Keeps the caller's list rather than a copy, so changes to it appear after
			// notifyDataSetChanged.
			this.list_message=list_message;
			this.cit=ct;
		}

		@Override
		public int getCount() {
			return list_message.size();
		}

		@Override
		public Object getItem(int position) {
			return list_message.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}
		String msg_neirong;
		int msg_msgId;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				// A recycled view is reused as is; a new lv_message row is inflated only when none
				// is passed in.
				convertView=View.inflate(context, R.layout.lv_message, null);
			}
			if(list_message!=null&&list_message.size()>0){
				TextView tv_getmessage_info=(TextView) convertView.findViewById(R.id.tv_getmessage_info);
				TextView tv_getmessage_time=(TextView) convertView.findViewById(R.id.tv_getmessage_time);
				ImageView im_message_num=(ImageView) convertView.findViewById(R.id.im_message_num);
				TextView tv_message_type=(TextView) convertView.findViewById(R.id.tv_message_type);
				//长消息截断显示
				if(list_message.get(position).getMsgContents().length()>20){
					// Texts longer than 20 characters show only their first 10 plus "...". A
					// 25-character text shows 10 characters and then "...", while a text of up to
					// 20 characters shows in full.
					msg_neirong=list_message.get(position).getMsgContents().substring(0, 10)+"...";
				}else{
					msg_neirong=list_message.get(position).getMsgContents();
				}
				tv_getmessage_info.setText(msg_neirong);
				tv_getmessage_time.setText(list_message.get(position).getAddTime());
				msg_msgId=list_message.get(position).getMsgId();
				//标记已读消息
				if(list_num.contains(msg_msgId)){
					// Rows whose id is in list_num get the read label and the whirt color.
					tv_message_type.setText(context.getResources().getString(R.string.message_yidu));
					tv_message_type.setTextColor(whirt);//已读文字颜色
				}
				//判断消息是否有图片--如果没图片设置默认图片--有图片加载
				if(list_message.get(position).getFileUrl()==null||list_message.get(position).getFileUrl().equals("")){    
					im_message_num.setImageResource(R.drawable.logo_s1);//设置默认图片
				}else{
					// The download happens inside getView before it returns. A null result, from
					// any failure, falls back to the default logo.
					Bitmap img=getUrlImage(list_message.get(position).getFileUrl());
					if(img==null){
						im_message_num.setImageResource(R.drawable.logo_s1);//设置默认图片
					}else{
						im_message_num.setImageBitmap(img);//加载图片
					}
				}
			}
			return convertView;
		}
		/**
		 * Uses a 6-second connect timeout and no cache. Any exception is printed and null is
		 * returned, and data that BitmapFactory cannot decode also gives null.
		 */
		public Bitmap getUrlImage(String url) { 
			Bitmap img = null; 
			try { 
				URL picurl = new URL(url); 
				HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
				conn.setConnectTimeout(6000);//设置超时 
				conn.setDoInput(true); 
				conn.setUseCaches(false);//不缓存 
				conn.connect(); 
				InputStream is = conn.getInputStream();//获得图片的数据流 
				img = BitmapFactory.decodeStream(is); 
				is.close(); 
			}catch (Exception e) { 
				e.printStackTrace(); 
			} 
			return img; 
		}

	}
	private int dp2px(int dp) {
		// Converts using screen density. At density 2.0, 90 dp becomes 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,getResources().getDisplayMetrics());
	}
	/**
	 * Compares hosts ignoring case, so "MSG.example" matches loadUrl's host. A null URL or a URL
	 * without a host gives false.
	 */
	private boolean isMessageHost(String url) {
		if(url==null){
			return false;
		}
		String expected=Uri.parse(loadUrl).getHost();
		String actual=Uri.parse(url).getHost();
		return expected!=null&&expected.equalsIgnoreCase(actual);
	}
	private static int blue=-16076037; //蓝色区域
	/**
	 * Color ints in the ARGB form that setTextColor takes.
	 */
	private static int whirt=-6707795; //已读颜色
	//返回按钮处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean flag = false;
		// Only the first press of the back key is handled here. Returning true keeps the system
		// from closing the screen; back decides that after the page answers.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			//等待js执行: as the back button; the key is taken here
			wb_message.loadUrl("javascript:phone_back(1)");
			wb_message.postDelayed(back, 100);
			flag=true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;		
	}
}
