/*
 * Browses SMB network shares and the device's external storage in one list, switching between them
 * with a radio group, and opens a tapped file in another app. Listings are built as JSON arrays of
 * name and path pairs, on a worker thread for shares and on the caller's thread for local storage,
 * and are sent as message 2 to the static handler, which turns them into FileItem rows in
 * fileItemList and a new ExpressAdapter. Navigation state is kept in static fields: the current
 * path and depth of each page, where depth 0 means the host list or the storage root. On the share
 * page a row click raises the depth and the back arrow lowers it, and the depth must change before
 * the listing call because showSharedFiles reads it. A repeating runnable rescans hosts every five
 * seconds while the share page is at depth 0, and static helpers copy files and directory trees
 * between local storage and SMB with jcifs.
 */
package com.gallatia.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;
import com.gallatia.sdk.KIFile;
import com.gallatia.sdk.service.PlayFileService;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.utils.ProgressDialog;

import demo.playfile.util.FileItem;
import demo.playfile.sdk.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jcifs.Config;
import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: YoukeActivity  游客模式Activity
 */

public class YoukeActivity extends BaseActivity {

	private static final String TAG = "MyExplorerDemo";

	private static final int REQUEST_EX = 1;

	public final static String ki_bakup_path_suffix = "KI_Bakup/";
	
	private ProgressBar mProgressDialog = null;

	/** 提示框. */
	static ProgressDialog progressDialog;
	
	LinearLayout ll_back;
	static Context context;
	/**
	 * Rows filled by shandler's message 2; each row's path is its ph value followed by its SSID.
	 */
	private static List<FileItem> al = new ArrayList<FileItem>();
	/**
	 * Overwritten by each handler listing with the last row's path; an empty listing leaves it
	 * unchanged.
	 */
	private static String root="/";
	static String fzurl;
	static boolean cb_gx;
	static CheckBox cb;
	static BaseAdapter fileAdapter;
	
	static boolean che;
	/**
	 * Cleared by shandler when a copy finishes (message 4).
	 */
	static List<String> list=new ArrayList<String>();
	static List<String> list2=new ArrayList<String>();
	static List<String> keep_list=new ArrayList<String>();
	static List<String> nc_list=new ArrayList<String>();
	
	static SharedPreferences sp_host;//获取主机名
	static SharedPreferences sp;
	//获取/mnt/sdcard目录
	public static final String memFilePathRoot = Environment.getExternalStorageDirectory().getPath();
	
	//远程共享文件目录
	private static String shreadFilePathRoot = null;
	//拷贝完成后保存到本地的KIMAX目录
	public final static String App_path = memFilePathRoot + "/GALLATIA" + File.separator;
	//拷贝完成后保存到本地的KIMAX/tmp目录
	public final static String App_tmp_path = App_path +"/tmp" + File.separator;
	/**
	 * These navigation fields are static, so they keep their values after the activity is
	 * destroyed; a later onCreate lists shares from the depth and path left behind.
	 */
	static boolean isSharePage = true;
	//目录集合（共享文件）
	static List<String>sharedHistory = new ArrayList<String>();
	//目录集合（本地文件）
	static List<String>memHistory = new ArrayList<String>();
	//用于存储当前共享文件目录深度
	static int shareFieDepth = 0;
	//用于存储当前本地文件目录深度
	static int memFileDepth = 0;

	/**
	 * Rows of the list on screen, rebuilt by handler message 2; the adapter indexes it by row
	 * position.
	 */
	static List<FileItem> fileItemList = new ArrayList<FileItem>();
	//当前共享文件目录
	private static String sharedFilePathCur = null;
	//当前本地文件目录
	private static String memFilePathCur = null;
	static boolean flag = true;

	KIFile file_path;
	String fist_path;
	String mSdcardPath;
	File root2;

	  /**
	   * Must run before any share listing below the host list and before any local listing, since
	   * both call the static fileSystemService.
	   */
	  protected void initFileSystemService() {
		fileSystemService = new FileSystemServiceImpl();
	}
	static ListView lv_wenjian;
	RadioGroup rg_c;
	RadioButton rd_gx;
	RadioButton rd_nc;
	static ImageView im_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_youke);
		// Kept in a static so the static handlers can build adapters and show toasts.
		context=this;
		Intent intent = new Intent(this, PlayFileService.class);
		startService(intent);
		sp = getSharedPreferences("path", MODE_PRIVATE);
		File file = new File(App_path);
		File tmp = new File(App_tmp_path);
		// mkdirs also creates GALLATIA. The tmp folder is the download target for files opened from a
		// share.
		if(!file.exists()) {
			file.mkdirs();
		}
		if(!tmp.exists()) {
			tmp.mkdirs();
		}
		// Set before showSharedFiles starts the first SMB request.
		Config.setProperty("jcifs.encoding", "utf-8");
		info();
		showSharedFiles(sharedFilePathCur);
		addListener();
		init();
		// On a first start, sharedFilePathCur is null, so the listing above is the host scan. That
		// scan does not use fileSystemService, so assigning it here is early enough.
		initFileSystemService();
	}

	/**
	 * Binds the views the listeners use, so it must run before addListener.
	 */
	void info(){
		ll_back=(LinearLayout) findViewById(R.id.ll_youke_back);
		lv_wenjian=(ListView) findViewById(R.id.lv_wenjian2);
		rg_c=(RadioGroup) findViewById(R.id.rg_c2);
		rd_gx=(RadioButton) findViewById(R.id.rd_gx2);
		im_back=(ImageView) findViewById(R.id.im_back2);
	}

	/**
	 * Shows the back arrow only below the host list.
	 */
	void showSharedFilePage(){
		if(shareFieDepth != 0){
			im_back.setVisibility(View.VISIBLE);
		}else{
			im_back.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the back arrow only below the storage root.
	 */
	void showSDcardFilePage(){
		if(memFileDepth != 0){
			im_back.setVisibility(View.VISIBLE);
		}else{
			im_back.setVisibility(View.GONE);
		}
	}
	
	static JSONArray findShareHost() {
		JSONArray array = new JSONArray();
		try {
			SmbFile workgroup = new SmbFile("smb://workgroup/");
			if(workgroup.exists()) {
				SmbFile[] servers = workgroup.listFiles();
				for(int i = 0; i < servers.length; i++) {
					SmbFile m = servers[i];
					Log.i("info", "m="+m.getName());
					JSONObject hostJson = new JSONObject();
					String host;
					try {
						host = NbtAddress.getByName(m.getServer()).getHostAddress();
					} catch (UnknownHostException e) {
						e.printStackTrace();
						continue;
					}
					hostJson.put("name", m.getName());
					hostJson.put("path", "smb://"+host+"/");
					array.put(hostJson);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	static void showSharedFiles(final String path) {
		new Thread(new Runnable() {
			public void run() {
				JSONArray array = new JSONArray();
				if(path != null && !path.endsWith("smb://") && shareFieDepth != 0) {
					// Needs fileSystemService, which is assigned by initFileSystemService.
					List<KIFile> list = fileSystemService.getFile(path);
					for(KIFile li : list) {
						JSONObject json = new JSONObject();
						try {
							json.put("name", li.getName());
							json.put("path", li.getPath());
							array.put(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					sharedFilePathCur = path;
				}else {
					array = findShareHost();
					// A scan that ends after a row took the list one level down leaves that
					// level's listing shown, and only closes the dialog.
					if(shareFieDepth != 0) {
						handler.sendEmptyMessage(3);
						return;
					}
				}
				// The handler reads obj with toString and parses it back into a JSONArray.
				Message message=handler.obtainMessage(2, array);
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Lists a local directory on the calling thread, with null meaning the storage root, and sends
	 * message 2 as the share listing does. It records memFilePathCur but leaves memFileDepth to
	 * the callers.
	 */
	static void showMemFiles(String path) {
		JSONArray array = new JSONArray();
		if(path == null) {
			path = memFilePathRoot;
		}
		List<KIFile> ls = fileSystemService.getFile(path);
		for(KIFile f : ls) {
			JSONObject json = new JSONObject();
			try {
				json.put("name", f.getName());
				json.put("path", f.getPath());
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		memFilePathCur = path;
		Message message=handler.obtainMessage(2, array);
		handler.sendMessage(message);
	}


	/**
	 * Wires the back link, the page switch and the back arrow, then starts the repeating host
	 * rescan.
	 */
	void addListener(){
		ll_back.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});

		rg_c.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.rd_gx2:
					isSharePage = true;
					// Every showSharedFiles run sends message 2 or 3, and both close this dialog.
					NetworkUtils.startProgressDialog(R.string.progress_refresh, YoukeActivity.this);
					showSharedFiles(sharedFilePathCur);
					showSharedFilePage();
					cb_gx=false;
					break;
				case R.id.rd_nc2:
					isSharePage = false;
					// No dialog is shown here because the local listing is synchronous.
					showMemFiles(memFilePathCur);
					showSDcardFilePage();
					cb_gx=false;
					break;
				}
			}
		});
		/*
		 * @params
		 * im_back：后退按钮
		 * 设计思想：在向下推送共享文件和本地文件中，使用sharedFilePathCur和memFilePathCur(重指向)所指
		 * 向的路径字符串，在推送过程中深度逐渐加1（shareFieDepth/mem），在使用后退按钮的过程中，会判断下深度，
		 * 以指向上一个路径，因为指向的字符串有/，使用时有substring函数，可截取该字符串的0-下标为lastIndexOf("/")
		 * 返回的值的范围内的子字符串，返回。效果：文件路径一步一步退回
		 * */
		im_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String path = null;
				if(isSharePage) {
					// Depth drops first so that showSharedFiles, which reads it on its own thread,
					// sees the parent level; at 0 the path is set to null and hosts are scanned.
					shareFieDepth--;
					if(sharedFilePathCur != null && !sharedFilePathCur.equals(shreadFilePathRoot) && shareFieDepth != 0) {
						path = sharedFilePathCur;
						if(sharedFilePathCur.endsWith("/")) {
							path = sharedFilePathCur.substring(0,sharedFilePathCur.lastIndexOf("/"));
						}
						path = path.substring(0,path.lastIndexOf("/") + 1);
						//如果当前路径是主机目录smb://，后退按钮消失
						if(path.equals("smb://")) {
							im_back.setVisibility(View.GONE);
						}
					}else {
						im_back.setVisibility(View.GONE);
						path = null;
					}
					showSharedFiles(path);
					Log.i("info", "sharedFilePathCur="+sharedFilePathCur);
				}else {
					memFileDepth--;
					if(memFilePathCur != null && !memFilePathCur.equals(memFilePathRoot) && memFileDepth != 0) {
						path = memFilePathCur;
						if(memFilePathCur.endsWith("/")) {
							path = memFilePathCur.substring(0,memFilePathCur.lastIndexOf("/"));
						}
						// Unlike the share branch, no slash is kept: memFilePathRoot +
						// /DCIM/Camera gives memFilePathRoot + /DCIM.
						path = path.substring(0,path.lastIndexOf("/"));
						if(path.equals(memFilePathRoot)) {
							im_back.setVisibility(View.GONE);
						}
						}else {
							im_back.setVisibility(View.GONE);
						}
						// On the else branch path is still null, so showMemFiles lists
						// memFilePathRoot.
						showMemFiles(path);
					}
				}
		});
		// The first run happens on this plain thread; each later run is posted to handler five
		// seconds after the one before.
		new Thread(runnable).start();
	}

	/**
	 * Static handler shared by both pages: message 2 carries a listing, and message 3 only closes
	 * the progress dialog.
	 */
	private static Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:	//筛选后创建适配器
			{
				final String m=msg.obj.toString();
				JSONArray js = null;
				// Closed before parsing, so a bad payload does not leave the dialog open.
				NetworkUtils.stopProgressDialog();
				try {
					js = new JSONArray(m);
				} catch (JSONException e1) {
					e1.printStackTrace();
					break;
				}
				// Cleared only after a successful parse, so an unparsable payload keeps the
				// previous rows.
				fileItemList.clear();
				try {
					for(int i=0;i<js.length();i++){
						JSONObject itemJson=js.getJSONObject(i);
						String name=itemJson.getString("name");
						String ph=itemJson.getString("path");
						fileItemList.add(new FileItem(name, ph, false));
						root=ph;
					}
					// Building a new adapter for each listing also resets the selection map to one
					// false entry per row.
					sadapter = new ExpressAdapter(context, fileItemList);
					lv_wenjian.setAdapter(sadapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			case 3: 
				NetworkUtils.stopProgressDialog();
				break;
			}
		};
	};

	//位于共享文件根目录时，每5秒刷新一次主机列表
	private static Runnable runnable=new Runnable() {
		
	public void run() {
			// Rescans only at the host list of the share page; the scan sends message 2, which
			// replaces the rows.
			if(shareFieDepth == 0 && isSharePage) {
				showSharedFiles(null);
			}
			
			// Removing any pending run first keeps at most one run queued.
			handler.removeCallbacks(runnable);
			handler.postDelayed(this, 5000);
		}
	};
	
	/**
	 * Handles listings given as SSID and ph pairs, plus refresh, copy and delete results; messages
	 * 4 to 6 need the context set by onCreate.
	 */
	public static Handler shandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: //筛选，创建适配器
			{
				final String img=msg.obj.toString();
				JSONArray js = null;
				if(al!=null){
					al.clear();
				}
				try {
					js = new JSONArray(img);
					int length = js.length();
					for(int i=0;i<length;i++){
						JSONObject itemJson=js.getJSONObject(i);
						String name=itemJson.getString("SSID");
						String ph=itemJson.getString("ph");
						// Example: ph /a/ and SSID b give the path /a/b.
						al.add(new FileItem(name, ph+name, false));
						root=ph+name;
					}
						sadapter = new ExpressAdapter(context, al);
						lv_wenjian.setAdapter(sadapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			case 3: //刷新列表
				// Same steps as refreshCurrent.
				if(isSharePage) {
					showSharedFiles(sharedFilePathCur);
				}else {
					showMemFiles(memFilePathCur);
				}
				break;
			case 4://copy完成
				list.clear();
				NetworkUtils.toast(context, R.string.toast_copy, Toast.LENGTH_SHORT);
				
				break;
			case 5://delete完成
				NetworkUtils.toast(context, R.string.toast_delete, Toast.LENGTH_SHORT);

				break;
			case 6://delete异常
			{
				// obj carries the error text, which is appended to the string resource.
				String info=msg.obj.toString();
				NetworkUtils.toast2(context, context.getString(R.string.toast_deleteing)+info, Toast.LENGTH_SHORT);
			}
			break;
			}
		};
	};

	/**
	 * Relists the page on screen from that page's recorded path.
	 */
	private static void refreshCurrent(){
		if(isSharePage) {
			showSharedFiles(sharedFilePathCur);
		}else {
			showMemFiles(memFilePathCur);
		}
	}
	
	
	/**
	 * Static so the static listing methods can reach it; null until initFileSystemService runs.
	 */
	private  static FileSystemService fileSystemService;

	/**
	 * The row clicked last. download and showMemFileOpen take the file from here and not from
	 * their path argument, so it must be set before they run.
	 */
	static FileItem fileItem;

	FileSystemService fileService = new FileSystemServiceImpl();
	
	/**
	 * Creates the download task, which copies fileItem into App_tmp_path with this instance's
	 * fileService; showSharedFileOpen starts it.
	 */
	private void init() {	
		download = new Runnable() {
			
			@Override
			public void run() {
				fileService.copy(fileItem.getPath(), App_tmp_path);
			}
		};
	}
	
	static Runnable download;
	
	static Runnable sendable;
	
	/**
	 * Opens an SMB file in a viewer app. Application, text, image and unknown types are first
	 * copied to App_tmp_path and opened as local files; audio and video are passed as an HTTP URL
	 * built from FileUtil.ip and FileUtil.port. Any other type leaves the Uri null. The method
	 * blocks during the copy, so it has to be called off the main thread.
	 */
	static void showSharedFileOpen(final Context ct, String path) {
		if(path != null && path.startsWith("smb://")) {
			String httpReq = "http://" + FileUtil.ip + ":" + FileUtil.port + "/smb=";
			String s = path.substring(6);
			try {
				s = URLEncoder.encode(s, "UTF-8"); //以UTF-8格式将参数编码
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = httpReq + s;
			final Intent it  = new Intent(Intent.ACTION_VIEW);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			FILE_TYPE f_type = Mime_type.get_file_type(s);
			
			Uri uri = null;
			//如果是应用文件、文本文件，图片文件或其他未知类型，先下载到本地再打开
			if(f_type == FILE_TYPE.APPLICATION_FILE || f_type == FILE_TYPE.TEXT_FILE || f_type == FILE_TYPE.IMG_FILE ||
					f_type == FILE_TYPE.UNKONW_FILE) {
				Thread dt = new Thread(download);
				dt.start();
				try {
					// join blocks the caller (a row's worker thread) until the copy returns, so
					// the file exists in App_tmp_path before the viewer is started.
					dt.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Expects the copy to have saved the file under the row's name in App_tmp_path.
				uri = Uri.fromFile(new File(App_tmp_path+fileItem.getName()));
			}else if(f_type == FILE_TYPE.AUDIO_FILE || f_type == FILE_TYPE.MEDIA_FILE) {
				uri = Uri.parse(url);
			}
			it.setDataAndType(uri, Mime_type.get_applicaton(f_type));
			// started from the main thread
			handler.post(new Runnable() {
				public void run() {
					ct.startActivity(it);
				}
			});
		}
	}
	//本地打开文件
	static void showMemFileOpen(Context ct, String path){
		// Only absolute paths are opened. The type comes from path but the Uri comes from
		// fileItem, which the row click sets to the same file.
		if(path != null && path.startsWith("/")) {
			Intent it  = new Intent(Intent.ACTION_VIEW);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			FILE_TYPE f_type = Mime_type.get_file_type(path);
			Uri uri = Uri.fromFile(new File(fileItem.getPath()));
			it.setDataAndType(uri, Mime_type.get_applicaton(f_type));
			ct.startActivity(it);
		}
	}
	
	/**
	 * Uploads a local file, or a whole directory tree by recursion, into the SMB directory
	 * remoteUrl, 1024 bytes at a time. An error while copying a file is printed and stops that
	 * file's copy; the streams are closed either way. A path that is neither a file nor a
	 * directory is ignored.
	 */
	public static void smbPut(String localFilePath, String remoteUrl) {
	       InputStream in = null;
	       OutputStream out = null;
	       File f_local = new File(localFilePath);
	       if(f_local.isFile()) {
	    	   try {
	    		   String fileName = f_local.getName();
	    		   // The file branch always inserts a /, so remoteUrl is expected without a
	    		   // trailing slash, as the recursive calls pass it.
	    		   SmbFile rmtFile = new SmbFile(remoteUrl+"/"+fileName);
	    		   in = new BufferedInputStream(new FileInputStream(f_local));
	    		   out = new BufferedOutputStream(new SmbFileOutputStream(rmtFile));
	    		   byte[] buffer = new byte[1024];
	    		   int len;
	    		   while((len = in.read(buffer)) != -1) {
	    			   out.write(buffer, 0, len);
	    			   buffer = new byte[1024];
	    		   }
	    	   }catch(Exception ex) {
	    		   ex.printStackTrace();
	    	   }finally {
	    		   try {
	    			   if(out != null) out.close();
	    			   if(in != null) in.close();
	    		   } catch (IOException e) {
	    			   e.printStackTrace();
	    		   }
	    	   }
	       }else if(f_local.isDirectory()) {
	    	   String remoteDir = "";
	    	   if(remoteUrl.endsWith("/")) {
	    		   remoteDir = remoteUrl + f_local.getName();
	    	   }else {
	    		   remoteDir = remoteUrl+"/"+f_local.getName();
	    	   }
	    	   try {
	    		   SmbFile rmtFileDir = new SmbFile(remoteDir);
	    		   // mkdirs also creates missing parents on the share; if it fails, the error is
	    		   // printed and the children are still tried.
	    		   if(!rmtFileDir.exists()) {
	    			   rmtFileDir.mkdirs();
	    		   }
	    	   } catch (SmbException e) {
	    		   e.printStackTrace();
	    	   } catch (MalformedURLException e) {
	    		   e.printStackTrace();
	    	   }
	    	   
	    	   File[] files = f_local.listFiles();
	    	   for(File f : files) {
	    		   smbPut(f.getPath(), remoteDir);
	    	   }
	       }
	}
	
	   /**
	    * Walks the tree the same way as smbPut, but between two local paths. Directories are made
	    * with mkdir, so newPath itself must already exist; deeper levels exist because each is
	    * created before its children are copied.
	    */
	   public static void filecopy(String localPath, String newPath) {
	       InputStream in = null;
	       OutputStream out = null;
	       File f_local = new File(localPath);
	       if(f_local.isFile()) {
	    	   String fileName = f_local.getName();
	    	   File newFile = new File(newPath+"/"+fileName);
	    	   try {
	    		   in = new BufferedInputStream(new FileInputStream(f_local));
	    		   out = new BufferedOutputStream(new FileOutputStream(newFile));
	    		   byte[] buffer = new byte[1024];
	    		   int len;
	    		   while((len = in.read(buffer)) != -1) {
	    			   out.write(buffer, 0, len);
	    			   buffer = new byte[1024];
	    		   }
	    	   }catch(Exception ex) {
	    		   ex.printStackTrace();
	    	   }finally {
	    		   try {
	    			   if(out != null) out.close();
	    			   if(in != null) in.close();
	    		   } catch (IOException e) {
	    			   e.printStackTrace();
	    		   }
	    	   }
	       }else if(f_local.isDirectory()) {
	    	   String newDir = "";
	    	   if(newPath.endsWith("/")) {
	    		   newDir = newPath + f_local.getName();
	    	   }else {
	    		   newDir = newPath+"/"+f_local.getName();
	    	   }
	    	   File newFileDir = new File(newDir);
	    	   if(!newFileDir.exists()) {
	    		   newFileDir.mkdir();
	    	   }
	    	   File[] files = f_local.listFiles();
	    	   for(File f : files) {
	    		   filecopy(f.getPath(), newDir);
	    	   }
	       }
	   }

	/**
	 * Downloads an SMB file or directory tree into the local directory localPath. An error while
	 * copying one file is printed, while errors from the constructor, isFile, isDirectory or
	 * listFiles are thrown to the caller and end the whole walk.
	 */
	public static void smbGet(String smbPath, String localPath) throws SmbException, MalformedURLException {	
	       InputStream in = null;
	       OutputStream out = null;
	       SmbFile rmtFile = new SmbFile(smbPath);
	       if(rmtFile.isFile()) {
	    	   String fileName = rmtFile.getName();
	    	   File newFile = new File(localPath+"/"+fileName);
	    	   try {
	    		   in = new BufferedInputStream(new SmbFileInputStream(rmtFile));
	    		   out = new BufferedOutputStream(new FileOutputStream(newFile));
	    		   byte[] buffer = new byte[1024];
	    		   int len;
	    		   while((len = in.read(buffer)) != -1) {
	    			   out.write(buffer, 0, len);
	    			   buffer = new byte[1024];
	    		   }
	    	   }catch(Exception ex) {
	    		   ex.printStackTrace();
	    	   }finally {
	    		   try {
	    			   if(out != null) out.close();
	    			   if(in != null) in.close();
	    		   } catch (IOException e) {
	    			   e.printStackTrace();
	    		   }
	    	   }
	       }else if(rmtFile.isDirectory()) {
	    	   String newDir = "";
	    	   if(localPath.endsWith("/")) {
	    		   // jcifs gives directory names a trailing /, so newDir ends with one too;
	    		   // java.io.File drops the trailing separator.
	    		   newDir = localPath + rmtFile.getName();
	    	   }else {
	    		   newDir = localPath+"/"+rmtFile.getName();
	    	   }
	    	   File file = new File(newDir);
	    	   if(!file.exists()) {
	    		   file.mkdir();
	    	   }
	    	   SmbFile[] files = rmtFile.listFiles();
	    	   for(SmbFile f : files) {
	    		   smbGet(f.getPath(), newDir);
	    	   }
	       }
	    }
	
	

	static ExpressAdapter sadapter ;
	/**
	 * Row adapter for both pages. It is given a list, but getView and initDate read names, paths
	 * and the row count from the static fileItemList.
	 */
	static class ExpressAdapter extends SMBaseAdapter {
		/**
		 * Static, so each new adapter replaces the previous adapter's selection map.
		 */
		public static HashMap<Integer, Boolean> isSelected2;
		public ExpressAdapter(Context ct, List<FileItem> al) {
			super(ct, al);
			isSelected2 = new HashMap<Integer, Boolean>();
			initDate();
		}
		
		/**
		 * Marks every row as unselected; it runs in the constructor after the map is created.
		 */
		private void initDate() {
			for (int i = 0; i < fileItemList.size(); i++) {
				getIsSelected().put(i, false);
			}
			
		}
		
		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected2;
		}
	
		public File getCurrentParent() {
			return null;
		}
		
		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			isSelected2 = isSelected;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(ct, R.layout.newlist2,
						null);

			LinearLayout rl_gx=(LinearLayout) convertView.findViewById(R.id.rl_gx);
	        final CheckBox cb_gxxz=(CheckBox) convertView.findViewById(R.id.cb_gxxz);
	        TextView tv_time=(TextView) convertView.findViewById(R.id.tv_pc2);
			ImageView im=(ImageView) convertView.findViewById(R.id.im_list2);
			// The selection box is hidden on every row.
			cb_gxxz.setVisibility(View.GONE);
			tv_time.setText(fileItemList.get(position).getName());
			// Clicks are wired only while cb_gx is false; both page switches set it to false.
			if(!cb_gx){
				rl_gx.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The back arrow is shown when a click goes one level down.
						fileItem = fileItemList.get(position);
						if(isSharePage) {
							final SmbFile rmtFile;
							try {
								rmtFile = new SmbFile(fileItem.getPath());
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
								return;
							}
							// The SMB queries, and the copy of a file to open, run on a worker; the
							// level change is made on the main thread.
							new Thread(new Runnable() {
								public void run() {
									try {
										// isFile, isDirectory and canRead each query the server,
										// which is why they run on this worker thread.
										if(rmtFile.isFile()) {
											showSharedFileOpen(ct, rmtFile.getPath());
										}else if(rmtFile.isDirectory() && rmtFile.canRead()){
											// These two directories are refused with a toast
											// instead of being opened.
											if(rmtFile.getName().equals("lost+found/") || rmtFile.getName().equals("IPC$/")) {
												NetworkUtils.toast(context,R.string.toast_permission_no, Toast.LENGTH_SHORT);
												return;
											}
											handler.post(new Runnable() {
												public void run() {
													im_back.setVisibility(View.VISIBLE);
													// Depth rises before the listing starts because
													// showSharedFiles lists only at a non-zero depth; at
													// 0 it would rescan hosts instead.
													shareFieDepth++;
													showSharedFiles(rmtFile.getPath());//进入下一层级
												}
											});
										}
									} catch (SmbException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}else {
							File memFile = new File(fileItem.getPath());
							if(memFile.isFile()) {
								showMemFileOpen(ct, memFile.getAbsolutePath());
							}else if(memFile.isDirectory()) {
								// The local listing is synchronous, and depth is raised after it
								// because showMemFiles does not read it.
								im_back.setVisibility(View.VISIBLE);
								showMemFiles(memFile.getAbsolutePath());
								memFileDepth++;
							}
						}
					}
				});
			}

			rl_gx.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			
			String path = fileItemList.get(position).getPath();
			boolean isFile = true;
			// Decides between the folder icon and a file-type icon.
			if(isSharePage) {
				// On the share page the path tells, with no query to the server: the SMB paths
				// of directories (hosts and shares too) end with "/".
				if(path.endsWith("/")) {
					isFile = false;
				}
			}else {
				File fi = new File(path);
				if(fi.isDirectory()) {
					isFile = false;
				}
			}
			
				if(isFile) {
					FILE_TYPE f_type = Mime_type.get_file_type(path);
					if(f_type == FILE_TYPE.IMG_FILE) {
						im.setBackgroundResource(R.drawable.ic_pic);
					}else if(f_type == FILE_TYPE.TEXT_FILE) {
						im.setBackgroundResource(R.drawable.ic_txt);
					}else if(f_type == FILE_TYPE.AUDIO_FILE) {
						im.setBackgroundResource(R.drawable.ic_music);
					}else if(f_type == FILE_TYPE.MEDIA_FILE) {
						im.setBackgroundResource(R.drawable.ic_video);
					}else{
						im.setBackgroundResource(R.drawable.ic_weizhi);
					}
				}else {
					im.setBackgroundResource(R.drawable.ic_wenjian);
				}
			return convertView;
		
	}
		
		

	}

	String back_path;
	File currentFile;
	
	/**
	 * Converts dp to whole pixels using the screen density. Example: 16 dp at density 2.0 gives 32
	 * px; any fraction is cut off by the int cast.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
				.getDisplayMetrics());
	}
	
	public void onStart() {
		super.onStart(); // Always call the superclass method first
	}

	// onResume
	public void onResume() {
		super.onResume(); // Always call the superclass method first
	}

	// onPause
	public void onPause() {
		super.onPause(); // Always call the superclass method first
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Stops the service started in onCreate and the repeating host rescan, which the static
	 * handler would otherwise keep posting after the activity is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent(this, PlayFileService.class);
		stopService(intent);
		// ends the host list refresh
		handler.removeCallbacks(runnable);
	}

}
