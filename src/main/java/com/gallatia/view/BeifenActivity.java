/*
 * Backs up the phone's camera folder, and optionally one chosen folder, to a share on the router
 * over SMB, and shows the camera backup's progress on this screen. Three sources run backups on
 * one shared five-thread pool: a five-minute loop started by beifen_thread, the switch's listener
 * and the handler. They share one lazily built camera KIBackup held in a static field, so
 * whichever creates it first fixes its destination for the process. While the screen is open, a
 * poster thread sends the handler a tick each second, and the handler writes counts and state into
 * static views. Each backup path is skipped while the router service reports remote access.
 */
package com.gallatia.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.WiperSwitch;
import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;
import com.gallatia.sdk.KIFile;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.KIBackup;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class BeifenActivity extends BaseActivity {

	
	/**
	 * Set to the most recently created activity in onCreate; the static handler, the toasts and
	 * the log writes read it, so it outlives any one screen.
	 */
	static Context context;
	/**
	 * Folder name looked for on each sd share; getKIBackupPath appends manufacturer and model to
	 * it, giving each phone model its own subfolder.
	 */
	private static String ki_bakup_path_suffix = "KI_Bakup/";
	static boolean fg = false;

    WiperSwitch sw_beifen;
    LinearLayout layout_beifen_back;
    LinearLayout ll_photoPath;
    ImageView image_beifen;
    /**
     * Private preferences file bf_on_off; the shown code uses only the key beifenpath, the last
     * folder opened from the photo path row.
     */
    SharedPreferences sp_bf;
    private AnimationDrawable animationDrawable;
    private FileSystemService fileSystemService;
    
    String camerapath;
    String smbfile;
    private static MyBeifenListener myListener;

	static TextView tv_beifen_ing;
	static TextView tv_beifen_lastTime;
    static TextView tv_beifen_ingNum;
    static TextView tv_beifen_phoneNum;
    static TextView tv_beifen_luyouNum;
    static TextView tv_beifen_addNum;
	
	static LinearLayout  ll_beifen_ing;
	@SuppressWarnings("unused")
	LinearLayout  ll_beifen_compareNum;
	
	public static interface MyBeifenListener {
		   public void showMessage(int num);
		} 
	
	/**
	 * Root of external storage; the camera source is this root plus /DCIM/Camera.
	 */
	public static final String memFilePathRoot = Environment
			.getExternalStorageDirectory().getPath();

	/**
	 * Five threads shared by the endless loop and the tasks kept in beifenTask; the loop holds one
	 * of them for the life of the process.
	 */
	static ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Static, so a path found on one visit is still offered on the next if neither kiBeifen nor
	 * the saved preference gives one.
	 */
	public static String beifenClickPath = null;
	/**
	 * Camera backup, built once by whichever of the loop, the handler's task or the switch's task
	 * first finds a share, then reused; the poster and the handler read it from other threads.
	 */
	static KIBackup kiBeifen = null;
	/**
	 * Folder backup, built once from the source and share paths the router service held when first
	 * needed; later changes to those paths do not rebuild it.
	 */
	static KIBackup ki_folder = null;
	/**
	 * The last task the handler or the switch submitted; while it runs, they submit no other.
	 */
	static Future<?> beifenTask = null;
	/**
	 * The periodic loop, started once for the process.
	 */
	static Future<?> beifenLoop = null;

	/**
	 * Starts the process-wide backup loop. Each pass runs the camera backup and then the folder
	 * backup, each only when access is local and the switch is on, then sleeps. After each backUp,
	 * the backup's last date is written back to the router service, so a KIBackup built later
	 * resumes from it.
	 */
	public static void beifen_thread() {
		// Each creation of the status tab calls here; a second endless loop would hold another of
		// the five pool threads, and with all five held the switch's backup never runs.
		if (beifenLoop != null)
			return;
		beifenLoop = executorService.submit(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				while (true) {
					if(!KIRouterService.isRemote()){
						if (KIRouterService.isBackUpCameraSw()) {
							// The share is searched on each pass, and a null result skips the
							// camera backup even when kiBeifen already exists; once kiBeifen is
							// built, a path found later does not change its destination.
							String backupPath = getKIBackupPath();
							String backUpSmbPath = backupPath == null ? null : backupPath + "/Camera/";
							
							if (backUpSmbPath != null) {
								if (kiBeifen == null) {
									String lastBackupDateStr = KIRouterService
											.getBackUpCameraDate();
									kiBeifen = new KIBackup(memFilePathRoot
											+ "/DCIM/Camera", backUpSmbPath,
											lastBackupDateStr);
								}
								kiBeifen.backUp();
								KIRouterService.setBackUpCameraDate(kiBeifen
										.getBackUpLastDate());
							}
						}
					}
					if(!KIRouterService.isRemote()){
						// All three must hold; a missing path skips only the folder part, not the
						// camera part above.
						if (KIRouterService.isBackUpFolderSw()
								&& KIRouterService.getBackUpFolderSrcPath() != null
								&& KIRouterService.getBackUpFolderSmbPath() != null) {
							if (ki_folder == null) {
								String lastBackupFolderDate = KIRouterService
										.getBackUpFolderDate();
								ki_folder = new KIBackup(
										KIRouterService
												.getBackUpFolderSrcPath(),
										KIRouterService
												.getBackUpFolderSmbPath(),
										lastBackupFolderDate);
							}
							ki_folder.backUp();
							KIRouterService.setBackUpFolderDate(ki_folder.getBackUpLastDate());
						}
					}
				
				// check again in five minutes
				try {
					// 300000 ms is five minutes; an interrupt only ends this sleep early and the
					// loop keeps going.
					Thread.sleep(300000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
			}

		});

	}

	/**
	 * Receives what == 1 once a second from backUpStatePoster, with obj set to the current camera backup
	 * or null and arg1 to its count of files on the router. It runs on the main thread and writes
	 * to the static views of the most recently created activity.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				final KIBackup ki = (KIBackup) msg.obj;
				if (ki != null) {
					// An Error state hides the progress row and leaves the shown counts as they
					// were.
					if ( ki.backUpStatus() == KIBackup.BackUpStatus.Error) {
						ll_beifen_ing.setVisibility(View.GONE);
					}else{
						ll_beifen_ing.setVisibility(View.VISIBLE);
						// Prepare hides the remaining count, Running shows it with the in-progress
						// label, and Finished clears the label; the counts below are refreshed in
						// all three.
						if (ki.backUpStatus() == KIBackup.BackUpStatus.Prepare) {
							tv_beifen_ingNum.setVisibility(View.GONE);
						} else if(ki.backUpStatus() == KIBackup.BackUpStatus.Running){
								tv_beifen_ingNum.setVisibility(View.VISIBLE);
								tv_beifen_ing.setText(	context.getResources().getString(R.string.camera_beifening));
						}else if(ki.backUpStatus() == KIBackup.BackUpStatus.Finished){
							tv_beifen_ing.setText("");
							tv_beifen_ingNum.setVisibility(View.GONE);
							// A Finished state with unequal local and remote counts starts another
							// preparation pass, on the pool as it asks the share.
							if(ki.getLocalBackUpCount()!=msg.arg1 && (beifenTask == null || beifenTask.isDone())){
								//未备份完
								beifenTask = executorService.submit(new Runnable() {
									@Override
									public void run() {
										// For example, 120 photos counted locally and 118 reported
										// by the router submit this pass; at 120 and 120 nothing
										// is submitted, and no pass is submitted while beifenTask
										// still runs.
										ki.prepareBackUp();
									}
								});
							}
						}
						// Under remote access the numbers stay at their last shown values, while
						// the visibility changes above still apply.
						if(!KIRouterService.isRemote()){
							tv_beifen_lastTime.setText(ki.getBackUpLastDate());
							tv_beifen_phoneNum.setText(ki.getLocalBackUpCount()+"");
							tv_beifen_luyouNum.setText(msg.arg1+"");
							tv_beifen_addNum.setText(ki.getIncrease()+"");
							tv_beifen_ingNum.setText(ki.getRemainCount()+"");
						}
						
					}
				} else {
					// A null object means no camera backup exists yet. While it stays null, a tick
					// submits a start task if the switch is on and no earlier task still runs.
					if(!KIRouterService.isRemote()){
						if (KIRouterService.isBackUpCameraSw() && (beifenTask == null || beifenTask.isDone())) {
							beifenTask = executorService.submit(new Thread() {
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									// The task checks kiBeifen again, as the loop or the switch's
									// task may have built it after this tick was sent.
									if (kiBeifen != null) {
										kiBeifen.backUp();
									} else {
										String lastBackupDateStr = KIRouterService
												.getBackUpCameraDate();
										
										String backupPath = getKIBackupPath();
										// With no backup share found, no backup is made; a later
										// tick tries again.
										if (backupPath != null) {
											kiBeifen = new KIBackup(memFilePathRoot
													+ "/DCIM/Camera",
													backupPath + "/Camera/",
													lastBackupDateStr);
											kiBeifen.backUp();
										}
									}
								}
							});
						}
					}
				}
				break;

			case 2:
				msg.obj.toString();
				break;
			default:
				break;
			}

		};
	};

	private static Thread backUpDateThread = null;

	/**
	 * Picks the router share to back up into and returns its smb path, or null. Only shares whose
	 * names start with sd are tried, in listing order. The first one already holding KI_Bakup/
	 * wins at once: its per-phone subfolder is returned, made with mkdirs if missing. Otherwise
	 * the share with the most free space wins, and its per-phone path is returned without being
	 * created. For example, sda1 with 10 GB free and sdb1 with 20 GB, neither holding KI_Bakup/,
	 * give sdb1's path.
	 */
	public static String getKIBackupPath() {
		FileSystemService fileSystemService = new FileSystemServiceImpl();
		List<KIFile> list = fileSystemService.getFile("smb://"
				+ KIRouterService.getHost() + "/");
		String backupPath = null;
		// Starts at zero, so a share reporting no free space is never chosen.
		long diskFreeSize = 0;
		for (int i = 0; i < list.size(); i++) {

			KIFile file_path = list.get(i);

			if (file_path.getName().startsWith("sd")) {

				String tmpBackupPath = ki_bakup_path_suffix
						+ Build.MANUFACTURER + Build.MODEL;
				SmbFile backupFile;
				try {
					backupFile = new SmbFile(file_path.getPath()
							+ ki_bakup_path_suffix);
					if (backupFile.exists()) {
						SmbFile backupSmbPath = new SmbFile(
								file_path.getPath() + tmpBackupPath);
						if (backupSmbPath.exists()) {
							backupPath = backupSmbPath.getPath();
							return backupPath;
						} else {
							backupSmbPath.mkdirs();
							backupPath = backupSmbPath.getPath();
							return backupPath;
						}

					} else {
						// no backup folder yet: pick the disk with the most free space
						SmbFile tmpSmb = new SmbFile(file_path.getPath());
						if (diskFreeSize < tmpSmb.getDiskFreeSpace()) {
							diskFreeSize = tmpSmb.getDiskFreeSpace();
							backupPath = file_path.getPath() + tmpBackupPath;
						}
					}

				} catch (SmbException e1) {
					// A failing share is skipped and the search goes on with the next one.
					e1.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

			}
		}
		// Null when no sd share was listed, or when each one failed or reported no free space.
		return backupPath;
	}

    /**
     * Binds the views into the static fields the handler writes to, sets the switch from the
     * router service's setting and starts the animation if it is on. addListener then starts this
     * screen's poster thread; the backup itself is left to the loop, the handler and the switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which fixes the window's
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_beifen);
        context = this;
        sw_beifen = (WiperSwitch) findViewById(R.id.sw_beifen);
        tv_beifen_ing = (TextView) findViewById(R.id.tv_beifen_ing);
        tv_beifen_lastTime = (TextView) findViewById(R.id.tv_beifen_lastTime);
        tv_beifen_ingNum = (TextView) findViewById(R.id.tv_beifen_ingNum);
    	tv_beifen_phoneNum = (TextView) findViewById(R.id.tv_beifen_phoneNum);
        tv_beifen_luyouNum = (TextView) findViewById(R.id.tv_beifen_luyouNum);
        tv_beifen_addNum = (TextView) findViewById(R.id.tv_beifen_addNum);
        ll_beifen_ing = (LinearLayout) findViewById(R.id.ll_beifen_ing);

        ll_beifen_compareNum = (LinearLayout) findViewById(R.id.ll_beifen_compareNum);
        ll_photoPath = (LinearLayout) findViewById(R.id.ll_photoPath);
        layout_beifen_back = (LinearLayout) findViewById(R.id.layout_beifen_back);
        image_beifen = (ImageView) findViewById(R.id.image_beifen);
        sp_bf =getSharedPreferences("bf_on_off", 0);
        // Read once here and passed to each log write from the switch and the photo path row.
        tiyan = KIRouterService.isTiyanSw();
        if(KIRouterService.isBackUpCameraSw()){
        	sw_beifen.setStatus(true);
        	startBeifenChange();
        }else{
        	sw_beifen.setStatus(false);
        }

        addListener();      
		network = NetworkUtils.isNetworkAvailable2(this);
		noHaveUpDate =false;
    }

    static int network;

    /**
     * Volatile because the main thread sets it and the poster thread polls it; each activity has
     * its own flag, so an older screen's flag does not stop a new screen's poster.
     */
    volatile boolean noHaveUpDate = false;
	// posts the current backup state to the handler once a second
	private Runnable backUpStatePoster = new Runnable(){  
    	@Override  
    	public void run() {  
    		// Ends once noHaveUpDate is set by the back button, by opening the backup folder or
    		// by onDestroy.
    		while(!noHaveUpDate){
				// kiBeifen may be null here; the handler treats null as a request to start a
				// backup. The count on the router is read here, off the main thread, as it may
				// ask the share.
				KIBackup ki = kiBeifen;
				Message message = handler.obtainMessage(1, ki == null ? 0 : ki.getRemoteBackUpCount(), 0, ki);  
				handler.sendMessage(message);  
				try {  
					// One tick per second; the flag is checked only between ticks, so one more
					// tick may be sent after it is set.
					Thread.sleep(1000);  
				} catch (InterruptedException e) {  
					e.printStackTrace();  
				}  
    		}
    	}  
	}; 
	
    /**
     * Starts the poster thread and wires the switch, the back row and the photo path row; called
     * once per onCreate, after which the static backUpDateThread refers to this screen's poster.
     */
    private void addListener() {
    	backUpDateThread = new Thread(backUpStatePoster);
    	backUpDateThread.start();
    	
        sw_beifen.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
                // Status 1 means switched on; any other value is handled as off.
                if (status ==1) {
                	
                	if(!KIRouterService.isRemote()){
                		
                		sw_beifen.setStatus(true);
                		// The setting is saved before the task is submitted, so the loop's next
                		// pass backs up as well.
                		KIRouterService.setBackUpCameraSw(true);
                		// Submitted only when no earlier task of the switch or the handler still runs.
                		if (beifenTask == null || beifenTask.isDone()) {
                		beifenTask = executorService.submit(new Thread() {
	                        @SuppressWarnings("deprecation")
							@Override
	                        public void run() {
	                            if (kiBeifen != null) {
	                                kiBeifen.backUp();
	                            } else {
	                                String lastBackupDateStr = KIRouterService.getBackUpCameraDate();
	                                String backupPath = getKIBackupPath();
	                                // With no backup share found, no backup is made; the handler's
	                                // next tick tries again.
	                                if (backupPath != null) {
	                                    kiBeifen = new KIBackup(memFilePathRoot + "/DCIM/Camera",
	                                            backupPath + "/Camera/",
	                                            lastBackupDateStr);
	                                    kiBeifen.backUp();
	                                }
	                            }
	                        }
	                    });
                		}
	                	startBeifenChange();
                	}else{
                		// Remote access forces the switch back off and saves it off, so the loop
                		// and the handler start no camera backup either.
                		sw_beifen.setStatus(false);
                		KIRouterService.setBackUpCameraSw(false);
                		NetworkUtils.toast2(context, "远程无法进行备份操作", Toast.LENGTH_SHORT);
                	}
                } else {
                	sw_beifen.setStatus(false);
            		KIRouterService.setBackUpCameraSw(false);
                	// The image is reset only when the animation was running; otherwise it keeps
                	// what it shows.
                	if (animationDrawable!=null  && animationDrawable.isRunning()) {
                		
                		stopBeifenChange();
                		image_beifen.setImageResource(R.drawable.zpbf1);
                	}
                }
                Log.writeLogInfo(BeifenActivity.context,tiyan, 0);
            }
        });

        layout_beifen_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (animationDrawable!=null  && animationDrawable.isRunning()) {
            		stopBeifenChange();
            	}
            	// The flag is set here only if the poster still runs; onDestroy sets it in any
            	// case.
            	if(backUpDateThread.isAlive()){
        			noHaveUpDate = true;
        		}
            	onBackPressed();
            	finish();
            }
        });
        ll_photoPath.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View view) {
            	NetworkUtils.startProgressDialog(R.string.progress_jiazai, context);
            	// The path comes from the live backup first, then from the saved preference;
            	// otherwise the static value from an earlier visit is kept.
            	if (kiBeifen != null) {
            		beifenClickPath = kiBeifen.getDestFolder();
            	}else{
            		//读取已保存的备份路径
            		if(!sp_bf.getString("beifenpath", "").equals(""))
                		beifenClickPath = sp_bf.getString("beifenpath", "");
            	}
            	if(beifenClickPath !=null && !beifenClickPath.equals("")){
            		// Saved before any rewrite below, so the preference keeps the full smb form.
            		sp_bf.edit().putString("beifenpath", beifenClickPath).commit();
            		if(KIRouterService.isRemote()){
            			// In remote mode the scheme and host are dropped: everything from the
            			// first slash after the host is kept, and one more slash is put in front.
            			if(beifenClickPath.startsWith("smb://")){
            				
            				beifenClickPath = beifenClickPath.replace("smb://", "");
            				beifenClickPath = "/"+beifenClickPath.substring(beifenClickPath.indexOf("/"));
            			}
            		}
            		
            		// Stops the poster before leaving; the progress dialog stays up here and is
            		// closed by onDestroy after finish.
            		noHaveUpDate =true;
            		Intent it = new Intent(BeifenActivity.this, MainActivity_.class);
            		it.putExtra("beifenClickPath", beifenClickPath);
            		startActivity(it);
            		finish();
            	}else{
            		NetworkUtils.toast2(context, "无法获取到备份路径", Toast.LENGTH_SHORT);
            		NetworkUtils.stopProgressDialog();
                }
                Log.writeLogInfo(BeifenActivity.context,tiyan, 0);
            }
        });
    }
    /**
     * 启动备份动画
     */
    private void startBeifenChange() {
        // The drawable set here must be an animation list, as the next line casts it to
        // AnimationDrawable.
        image_beifen.setImageResource(R.drawable.beifen_change);
        animationDrawable = (AnimationDrawable) image_beifen.getDrawable();
        animationDrawable.start();
    }
    private void stopBeifenChange() {
        // Reads the image's drawable again instead of using the field, so it has to run before
        // another image is set, as the switch's off branch does.
        animationDrawable = (AnimationDrawable) image_beifen.getDrawable();
        animationDrawable.stop();
    }
    String month_tos = null;
	String dt_tos = null; 
	boolean tiyan = true;
	 
    /**
     * Builds today's date as the year, a two-digit month and a two-digit day; Calendar.MONTH
     * counts from zero, so month index 2 becomes 03 and day 5 becomes 05. The two parts are also
     * left in month_tos and dt_tos.
     */
    private String getDate(){
    	Calendar ca = Calendar.getInstance();
    	int year = ca.get(Calendar.YEAR);
    	int month = ca.get(Calendar.MONTH);
    	if(month + 1 < 10){
    		month_tos = "0"+(month+1);
    	}else{
    		month_tos = String.valueOf(month+1);
    	}
    	int dt = ca.get(Calendar.DATE);
    	if(dt <10){
    		dt_tos = "0"+dt;
    	}else{
    		dt_tos = String.valueOf(dt);
    	}
    	return String.valueOf(year)+month_tos+dt_tos;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a dialog left open by the photo path row when it moved on.
		NetworkUtils.stopProgressDialog();
		// ends the once-a-second update loop however the screen is left
		noHaveUpDate = true;
	}


}
