/*
 * Lets the user pick a local source folder and an SMB destination folder on the router, back one
 * up to the other through KIBackup, and watch its progress. Clicks and picker rows post messages
 * to the static handler. The handler changes the views and hands directory listing, SMB access and
 * the backup itself to a shared five-thread pool. Saved paths, the switch state and the last
 * backup date are read from and written to KIRouterService, while the running backup object sits
 * in BeifenActivity.ki_folder. A poller thread started after the views are bound posts a status
 * message every second until noHaveUpDate is set. From those updates the handler can start a
 * backup or prepare one again.
 */
package com.gallatia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.WiperSwitch;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.KIBackup;
import com.gallatia.sdk.KIFileItem;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.utils.NetworkUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The views, context, handler and adapter are static so the static handler and the nested adapter
 * can reach them; each new instance overwrites them when it is created and bound.
 */
@EActivity(R.layout.activity_folder)
public class FolderCopyActivity extends Activity{

	/**
	 * The handler's codes are: literal 0 lists a directory in the picker, FOLDER_NO_PATH carries a
	 * chosen path, FOLDER_SHOW_LIST a built adapter, FOLDER_UPDATE_UI a poll result, and literal 4
	 * a finished backup. FOLDER_TO_CHOOSE and the literal 2 double as clickWhere values for the
	 * source and destination pickers.
	 */
	private static final int FOLDER_SRC_CHOOSE = 0;
	private static final int FOLDER_TO_CHOOSE = 1;
	private static final int FOLDER_NO_PATH = 2;
	private static final int FOLDER_UPDATE_UI = 5;
	private static final int FOLDER_SHOW_LIST = 6;
	@ViewById(R.id.ll_folderPath)
	static LinearLayout ll_folderPath;
	@ViewById(R.id.bt_folder_backup)
	Button bt_folder_backup;
	@ViewById(R.id.ll_folder_ing)
	static LinearLayout ll_folder_ing;
	@ViewById(R.id.ll_folder_shouye)
	static LinearLayout ll_folder_shouye;
	@ViewById(R.id.ll_folder_choose)
	static LinearLayout ll_folder_choose;
	@ViewById(R.id.lv_folder_choose)
	static ListView lv_folder_choose;
	@ViewById(R.id.layout_folder_chooseback)
	static LinearLayout layout_folder_chooseback;
	@ViewById(R.id.sw_folder)
	WiperSwitch sw_folder;

	static int  network;
	@ViewById(R.id.tv_folder_src)
	static TextView tv_folder_src;
	@ViewById(R.id.tv_folder_to)
	static TextView tv_folder_to;
	@ViewById(R.id.tv_folder_ing)
	static TextView tv_folder_ing;
	@ViewById(R.id.tv_folder_lasttime)
	static TextView tv_folder_lasttime;
	@ViewById(R.id.tv_folder_addNum)
	static TextView tv_folder_addNum;
	@ViewById(R.id.tv_folder_ingNum)
	static TextView tv_folder_ingNum;
	@ViewById(R.id.tv_folder_phoneNum)
	static TextView tv_folder_phoneNum;
	@ViewById(R.id.tv_folder_luyouNum)
	static TextView tv_folder_luyouNum;
	/**
	 * Shared by picker listings, backups and re-preparations; with five threads, any further tasks
	 * wait in the pool's queue.
	 */
	static ExecutorService executorService = Executors.newFixedThreadPool(5);// 创建一个线程池
	/**
	 * The last backup or preparation submitted; while it runs, the polling update submits no other.
	 */
	static Future<?> beifenTask = null;
	/**
	 * Used by the static handler, the adapter and logging; set in onCreate.
	 */
	static Context context;
	static ExpressAdapter adapter;
	/**
	 * Root of the local picker, and the point where its back row closes the picker instead of
	 * going up.
	 */
	static String local_path="/storage";
	/**
	 * Root of the destination picker, built once from the router host when the class is first
	 * initialized.
	 */
	static String smb_path="smb://"+KIRouterService.getHost()+"/";
	static KIFileTask task=null;
	List<KIFileItem> list = new ArrayList<KIFileItem>();
	private  String remote_path="/";
	/**
	 * Records which picker is open, so FOLDER_NO_PATH knows whether to fill the source or the
	 * destination text.
	 */
	private static int clickWhere=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// 截掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = FolderCopyActivity.this;
	}
	@AfterViews
	void afterView() {
		// Cleared before the poller starts, so its loop runs for this screen.
		noHaveUpDate=false;
		// Saved settings are shown only in local mode, with the switch on and both paths saved.
		if (!KIRouterService.isRemote()) {
			if (KIRouterService.isBackUpFolderSw()&&!KIRouterService.getBackUpFolderSrcPath().equals("")&&!KIRouterService.getBackUpFolderDetPath().equals("")) {
				tv_folder_src.setText(KIRouterService.getBackUpFolderSrcPath());
				String folderDecPath=KIRouterService.getBackUpFolderDetPath();
				if (folderDecPath.startsWith("smb://")) {
					String path=folderDecPath.replace("//","");
					String path_new=path.substring(path.indexOf("/")+1, path.length());
					tv_folder_to.setText(path_new);
				}else {
					tv_folder_to.setText(KIRouterService.getBackUpFolderDetPath());
				}
				sw_folder.setStatus(true);
				// This stays hidden only because the text watchers are added later, in startPollingAndListeners().
				// Any setText after that shows the button again.
				bt_folder_backup.setVisibility(View.GONE);
				// Counters start at zero when the source folder is gone or no SMB folder was
				// saved; later poll results overwrite them.
				if (!new File(KIRouterService.getBackUpFolderSrcPath()).exists()) {
					tv_folder_phoneNum.setText("0");
				}
				if (KIRouterService.getBackUpFolderSmbPath().equals("")) {
					tv_folder_luyouNum.setText("0");
				}
				tv_folder_addNum.setText("0");
			}else {
				sw_folder.setStatus(false);
			}
		}
		startPollingAndListeners();
    }
	
	@Click({ R.id.layout_folder_back, R.id.ll_folder_src, R.id.ll_folder_to,
            R.id.bt_folder_backup,R.id.ll_folderPath})
	void addListener(View v) {
		switch (v.getId()) {
		case R.id.layout_folder_back:
			// Set before leaving so the poller loop ends.
			noHaveUpDate=true;
			onBackPressed();
			finish();
			break;
		case R.id.ll_folder_src:
			if (!KIRouterService.isRemote()) {
				clickWhere=FOLDER_TO_CHOOSE;
				ll_folder_shouye.setVisibility(View.GONE);
				ll_folder_choose.setVisibility(View.VISIBLE);
				// The root item is built on the pool and sent to the handler as message 0, which
				// lists it.
				executorService.submit(new Thread() {
					public void run() {
						KIFileItem kifile=new KILocalFileItem(local_path);
						if (kifile!=null) {
							Message msg =handler.obtainMessage(0,kifile);
							handler.sendMessage(msg);
						}
					}
				});
			}else {
				NetworkUtils.toast(context, R.string.cannotbackup, Toast.LENGTH_SHORT);
			}
			Log.writeLogInfo(context, MainActivity.tiyan, 0);
			break;
		case R.id.ll_folder_to:
			if (!KIRouterService.isRemote()) {
				// Value 2 selects the destination branch of FOLDER_NO_PATH.
				clickWhere=2;
				ll_folder_shouye.setVisibility(View.GONE);
				ll_folder_choose.setVisibility(View.VISIBLE);
				executorService.submit(new Thread() {
					public void run() {
						KIFileItem kifile=new KISMBFileItem(smb_path);
						if (kifile!=null) {
							Message msg =handler.obtainMessage(0,kifile);
							handler.sendMessage(msg);
						}
					}
				});
			}else {
				NetworkUtils.toast(context, R.string.cannotbackup, Toast.LENGTH_SHORT);
			}
			Log.writeLogInfo(context, MainActivity.tiyan, 0);
			break;
		case R.id.bt_folder_backup:
			// Both texts must be filled; only the source is saved here, since the destination is
			// saved when it is picked.
			if (!TextUtils.isEmpty(tv_folder_src.getText().toString())&&!TextUtils.isEmpty(tv_folder_to.getText().toString())) {
				if (!KIRouterService.isRemote()) {
					// The dialog stays up until message 4, which is sent after backUp returns.
					NetworkUtils.startProgressDialog(R.string.camera_beifening,context);
					KIRouterService.setBackUpFolderSrcPath(tv_folder_src.getText().toString());
					beifenstart();
					bt_folder_backup.setVisibility(View.GONE);
				}else {
					NetworkUtils.toast(context, R.string.cannotbackup, Toast.LENGTH_SHORT);
				}
				Log.writeLogInfo(context, MainActivity.tiyan, 0);
			}else {
				NetworkUtils.toast(context, R.string.folder_choose_error, Toast.LENGTH_SHORT);
			}
			break;
		case R.id.ll_folderPath:
			Log.writeLogInfo(context, MainActivity.tiyan, 0);
			NetworkUtils.startProgressDialog(R.string.progress_jiazai,context);
			// The SMB path is set only by beifenstart, so this row opens the browser only after a
			// backup has been started.
			if (KIRouterService.getBackUpFolderDetPath().equals("")||KIRouterService.getBackUpFolderSmbPath().equals("")) {
				NetworkUtils.toast(context, R.string.nothavepath, Toast.LENGTH_SHORT);
				NetworkUtils.stopProgressDialog();
			}else {
				String folderPath=KIRouterService.getBackUpFolderSmbPath();
				// In remote mode the scheme and host are removed, so MainActivity_ receives a path
				// that begins with a slash.
				if (KIRouterService.isRemote()) {
					if (folderPath.startsWith("smb://")) {
						folderPath=folderPath.replace("smb://","");
						folderPath="/"+folderPath.substring(folderPath.indexOf("/"));
					}
				}
				noHaveUpDate=true;
				Intent it=new Intent(FolderCopyActivity.this,MainActivity_.class);
				it.putExtra("folderPath",folderPath);
				startActivity(it);
				finish();
			}
			break;
		default:
			break;
		}
	}
	//开始备份
	private static void beifenstart() {
		
		// Runs on the pool: it creates the remote folder, records it, runs the backup to
		// completion and saves the new date. The Future is kept so that poll updates do not start
		// a second task while this one runs.
		beifenTask = executorService.submit(new Thread() {
			public void run() {
				String lastBackupFolderDate = KIRouterService.getBackUpFolderDate();
				// The source ends with "/", so "/storage/DCIM/Camera/" gives folderS
				// "/storage/DCIM/Camera" and folderSN "Camera", the name of the remote subfolder.
				String folderS=KIRouterService.getBackUpFolderSrcPath().substring(0, KIRouterService.getBackUpFolderSrcPath().lastIndexOf("/"));
				String folderSN=folderS.substring(folderS.lastIndexOf("/")+1);
				String folderD=KIRouterService.getBackUpFolderDetPath();
				try {
					// The folder name is appended to the saved destination with no separator
					// added; if creating the folder fails, this is only logged and the backup
					// still goes ahead.
					SmbFile smb=new SmbFile(folderD+folderSN+"/");
					try {
						if (!smb.exists()) {
							smb.mkdirs();
						}
					} catch (SmbException e) {
						e.printStackTrace();
						Log.writeLogInfo(context, MainActivity.tiyan, 2);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.writeLogInfo(context, MainActivity.tiyan, 2);
				}
				KIRouterService.setBackUpFolderSmbPath(folderD+folderSN+"/");
				// The new KIBackup replaces any earlier one and gets the date saved by the
				// previous run, read before this run started.
				BeifenActivity.ki_folder = new KIBackup(KIRouterService.getBackUpFolderSrcPath(), KIRouterService.getBackUpFolderSmbPath(), lastBackupFolderDate);
				// backUp blocks this pool thread; the date is stored and message 4 is sent only
				// after it returns.
				BeifenActivity.ki_folder.backUp();
				KIRouterService.setBackUpFolderDate(BeifenActivity.ki_folder.getBackUpLastDate());
				handler.sendEmptyMessage(4);
			}
		});
		
	}
	
	/**
	 * Written on the main thread and read by the poller thread; volatile makes the write visible
	 * to the loop.
	 */
	volatile boolean noHaveUpDate=false;
	private void startPollingAndListeners() {
		
		
		// Polls every second and posts FOLDER_UPDATE_UI until noHaveUpDate is set by leaving
		// through back or the path view, or by onDestroy.
		backupFolderThread =new Thread(backupStatePoller);
		// A new poller thread starts on each bind, and the static reference keeps only the latest
		// one.
		backupFolderThread.start();
		
		sw_folder.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
			public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
				// Status 1 is on. Turning on saves the switch and refills both texts when both
				// paths and a host exist, and the text watchers then show the backup button.
				if (status == 1) {
					sw_folder.setStatus(true);
					KIRouterService.setBackUpFolderSw(true);
					if (!KIRouterService.getBackUpFolderSrcPath().equals("")&&!KIRouterService.getBackUpFolderDetPath().equals("")&&KIRouterService.getHost()!=null) {
						tv_folder_src.setText(KIRouterService.getBackUpFolderSrcPath());
						String folderDecPath=KIRouterService.getBackUpFolderDetPath();
						if (folderDecPath.startsWith("smb://")) {
							String path=folderDecPath.replace("//","");
							String path_new=path.substring(path.indexOf("/")+1, path.length());
							tv_folder_to.setText(path_new);
						}else {
							tv_folder_to.setText(KIRouterService.getBackUpFolderDetPath());
						}
					}
				}else {
					sw_folder.setStatus(false);
					KIRouterService.setBackUpFolderSw(false);
				}
				Log.writeLogInfo(context, MainActivity.tiyan, 0);
			}
		});
		
		tv_folder_src.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Fires on any change, including setText calls made in code, so refilling a path
				// always shows the button again.
				bt_folder_backup.setVisibility(View.VISIBLE);
			}
		});
		
		
		tv_folder_to.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				bt_folder_backup.setVisibility(View.VISIBLE);
			}
		});
		
	}

	private static Thread backupFolderThread = null;
	/**
	 * Each pass reads the current backup object once, so the object it sends matches the counts it
	 * sends with it.
	 */
	private Runnable backupStatePoller = new Runnable() {
		public void run() {
			while (!noHaveUpDate) {
				// ki_folder may still be null here. The handler takes null to mean no backup
				// object exists yet. The SMB queries are made here, off the main thread: arg1 is
				// the count on the router, arg2 1 when the saved SMB folder exists.
				KIBackup ki = BeifenActivity.ki_folder;
				int smbExists = 0;
				try {
					if (ki != null && !KIRouterService.getBackUpFolderSmbPath().equals("") && new SmbFile(KIRouterService.getBackUpFolderSmbPath()).exists()) {
						smbExists = 1;
					}
				} catch (SmbException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				Message message = handler.obtainMessage(FOLDER_UPDATE_UI, ki == null ? 0 : ki.getRemoteBackUpCount(), smbExists, ki);
				handler.sendMessage(message);
				try {
					// An interrupt is only logged; the loop still ends only when noHaveUpDate is
					// set.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetworkUtils.stopProgressDialog();
		// ends the polling loop however the screen is left
		noHaveUpDate=true;
	}
	
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				final KIFileItem file=(KIFileItem) msg.obj;
				// The adapter constructor lists the directory, so it is made on a worker and set
				// on the list by FOLDER_SHOW_LIST.
				executorService.submit(new Thread() {
					public void run() {
						handler.obtainMessage(FOLDER_SHOW_LIST, new ExpressAdapter(context,file)).sendToTarget();
					}
				});
				break;
			case FOLDER_SHOW_LIST:
				adapter = (ExpressAdapter) msg.obj;
				lv_folder_choose.setAdapter(adapter);
				break;
			case FOLDER_NO_PATH:
				// Sent by the picker's checkbox with a directory path, or with "" from the back
				// row at a root.
				String src_path=msg.obj.toString();
				ll_folder_shouye.setVisibility(View.VISIBLE);
				ll_folder_choose.setVisibility(View.GONE);
				// An empty path (back at the picker's root) only closes the picker.
				if (src_path.equals("")) {
					break;
				}
				if (clickWhere==FOLDER_TO_CHOOSE) {
					// The trailing "/" is what beifenstart relies on to find the folder name:
					// "/storage/DCIM" is stored as "/storage/DCIM/".
					tv_folder_src.setText(src_path+"/");
				}else if (clickWhere==2) {
					if (src_path.startsWith("smb://")) {
						KIRouterService.setBackUpFolderDetPath(src_path);
						String path=src_path.replace("//","");
						String path_new=path.substring(path.indexOf("/")+1, path.length());
						tv_folder_to.setText(path_new);
					}else {
						tv_folder_to.setText(src_path);
					}
				}
				break;
			case FOLDER_UPDATE_UI:
				final KIBackup ki=(KIBackup) msg.obj;
				// With no backup object yet, a backup starts automatically when local mode, the
				// switch and both paths allow it and no earlier task is still running.
				if (ki==null) {
					if (!KIRouterService.isRemote()&&KIRouterService.isBackUpFolderSw()) {
						// not while a backup started earlier has not yet made its object
						if (!KIRouterService.getBackUpFolderSrcPath().equals("")&&!KIRouterService.getBackUpFolderDetPath().equals("")&&(beifenTask==null||beifenTask.isDone())) {
							beifenstart();
						}
					}
					ll_folder_ing.setVisibility(View.GONE);
				}else {
					// The progress row is shown for Prepare, Running and Finished; Prepare hides
					// the remaining count, and Running shows it.
					if (ki.backUpStatus() != KIBackup.BackUpStatus.Error) {
						ll_folder_ing.setVisibility(View.VISIBLE);
						if (ki.backUpStatus() == KIBackup.BackUpStatus.Prepare) {
							tv_folder_ingNum.setVisibility(View.GONE);
						} else if (ki.backUpStatus() == KIBackup.BackUpStatus.Running) {
							tv_folder_ingNum.setVisibility(View.VISIBLE);
							tv_folder_ing.setText(context.getResources().getString(R.string.camera_beifening));
						} else if (ki.backUpStatus() == KIBackup.BackUpStatus.Finished) {
							tv_folder_ing.setText("");
							tv_folder_ingNum.setVisibility(View.GONE);
							
							// A finished run whose local and remote counts still differ is
							// prepared again, on the pool as it asks the share, so a later poll
							// shows it running.
							if (ki.getLocalBackUpCount()!=msg.arg1&&(beifenTask==null||beifenTask.isDone())) {
								beifenTask = executorService.submit(new Thread() {
									public void run() {
										ki.prepareBackUp();
									}
								});
							}
						}
						
						if (!KIRouterService.isRemote()) {
							
							
							// The phone count is 0 when no source is saved or the folder no longer
							// exists.
							if (KIRouterService.getBackUpFolderSrcPath().equals("")||!new File(KIRouterService.getBackUpFolderSrcPath()).exists()) {
								tv_folder_phoneNum.setText("0");
							}else {
								tv_folder_phoneNum.setText(ki.getLocalBackUpCount() + "");
							}
							
							// The router count is 0 unless an SMB path is saved and the poller
							// found that folder (arg2 is 1).
							if (KIRouterService.getBackUpFolderSmbPath().equals("")||msg.arg2==0) {
								tv_folder_luyouNum.setText("0");
							}else {
								tv_folder_luyouNum.setText(msg.arg1+ "");
							}
							
							
							
							
							tv_folder_lasttime.setText(ki.getBackUpLastDate());
							tv_folder_addNum.setText(ki.getIncrease() + "");
							tv_folder_ingNum.setText(ki.getRemainCount() + "");
						}
					}else {
						ll_folder_ing.setVisibility(View.GONE);
					}
				}
				break;
			// Sent by beifenstart after backUp returns.
			case 4:
				
				
				
				NetworkUtils.stopProgressDialog();//取消进度条
				NetworkUtils.toast(context, R.string.folder_backup_over, Toast.LENGTH_SHORT);//提示完成
				break;
			default:

				break;
			}
		}
	};
	
	
	//适配器
	static class ExpressAdapter extends BaseAdapter {
		List<KIFileItem> list;
		KIFileItem file;
		Context cit;
		public ExpressAdapter(Context ct,KIFileItem li) {
			file=li;
			cit=ct;
			// Listing happens here, so the handler builds adapters on the pool.
			list = li.listFiles();
		}
		/**
		 * Replaces only the item used by the back row; the list shown stays the same.
		 */
		public void setData(KIFileItem li) {
			file=li;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every listener is set again on each bind to use the current
			// position.
			if (convertView == null) {
				convertView = View.inflate(cit,R.layout.list_folder_choose, null);
			}
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_folder_choose);
			ImageView im = (ImageView) convertView.findViewById(R.id.im_folder_choose);
			final CheckBox cb=(CheckBox) convertView.findViewById(R.id.rd_folder_choose);
			tv_time.setText(list.get(position).getName());
			String path=list.get(position).getPath();
			// Directories get a folder icon, and files get an icon by MIME type, with a generic
			// one for unknown types.
			if (!list.get(position).isDir()) {
				FILE_TYPE f_type=Mime_type.get_file_type(path);
				if (f_type==FILE_TYPE.IMG_FILE) {
					im.setBackgroundResource(R.drawable.ic_pic);
				}else if (f_type==FILE_TYPE.TEXT_FILE) {
					im.setBackgroundResource(R.drawable.ic_txt);
				}else if (f_type==FILE_TYPE.AUDIO_FILE) {
					im.setBackgroundResource(R.drawable.ic_music);
				}else if (f_type==FILE_TYPE.MEDIA_FILE) {
					im.setBackgroundResource(R.drawable.ic_video);
				}else {
					im.setBackgroundResource(R.drawable.ic_weizhi);
				}
			}else {
				im.setBackgroundResource(R.drawable.ic_wenjian);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only directories open; tapping a file only logs.
					if (list.get(position).isDir()) {
						Message message = handler.obtainMessage(0,list.get(position));
						handler.sendMessage(message);
					}
					Log.writeLogInfo(context, MainActivity.tiyan, 0);
				}
			});
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking a file is undone at once; checking a directory sends its path and
					// closes the picker.
					if (isChecked) {
						if (list.get(position).isDir()) {
							Message message = handler.obtainMessage(FOLDER_NO_PATH ,list.get(position).getPath());
							handler.sendMessage(message);
						}else {
							cb.setChecked(false);
						}
					}
					Log.writeLogInfo(context, MainActivity.tiyan, 0);
				}
			});
			// Set again on every row bind; it always acts on this adapter's current directory.
			layout_folder_chooseback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At the local root (exact match) or the SMB root (path ending in smb_path),
					// back sends "" so the picker closes without picking a folder.
					if (file.getPath().equals(local_path)||file.getPath().endsWith(smb_path)) {
						Message message = handler.obtainMessage(FOLDER_NO_PATH,"");
						handler.sendMessage(message);
					}else {
						// Otherwise the parent is fetched on the pool and listed through message
						// 0; a null parent leaves the picker as it is.
						executorService.submit(new Thread() {
							public void run() {
								KIFileItem kifile=file.getParent();
								if (kifile!=null) {
									Message message = handler.obtainMessage(0,kifile);
									handler.sendMessage(message);
								}
							}
						});
					}
				}
			});
			return convertView;
		}
	}

}
