/*
 * Models one file transfer for the task manager: a LAN copy run by a FileServiceTask, or a remote
 * or shared transfer run by a FileTransferTask. For a remote task, start only checks its fields
 * and queues it with KIFileTaskManager. The manager's queue thread then calls newstart, which
 * builds the transfer thread, asks the router service to register the file action, and starts the
 * thread when the reply allows it. getStatus and getProgress read the live transfer when one
 * exists and otherwise fall back to stored fields, which is how tasks rebuilt from saved JSON
 * report their state.
 */
package com.gallatia.fileTaskManager;

import android.util.Log;

import com.gallatia.file.service.FileServiceTask;
import com.gallatia.fragment.FileListFragment;
import com.gallatia.remotefile2.FileTransferTask;
import com.gallatia.router.services.KIRouterService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KIFileTask {
	/**
	 * Integer codes kept in status and written to saved JSON; WaitForStart is the state the
	 * manager's startNewTask looks for.
	 */
	public static class KIFileTaskStatus
	{
		public static final int Ready =0;
		public static final int Running =1;
		public static final int Pause =2;
		public static final int Canceled =3;
		public static final int Finished =4;
		public static final int Del =6;
		public static final int WaitForStart = -1;
		public static final int WaitForPause = -2;
		
		
		
	}
	
	static JSONObject router_file_action;
	int id;
	/**
	 * True while the task sits in the manager's queue; start will not queue it again, and pause
	 * takes it out.
	 */
	public  boolean isProcess = false;
	public int status;
	
	String name;
	String deviceId;
	String userId;
	int type;
	String remotepath;
	String localpath;
	int progress = 0;
	long localFileSize;
	boolean isRemote;
	boolean isLan = false;
	FileServiceTask  task;
	FileTransferTask fileTransferTask;
	
	public static boolean isshare = false;
	 String localip;
	int taskid;
	
	long totalSize ;
	
	String url_lixian;
	int type2;
	
	int type_lixian;
	
	public static int retryCount = 0;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	


	/**
	 * When a transfer thread exists, each call overwrites status from it, unless the fragment's
	 * global delete flag is set or the task is already Del; otherwise the stored value is returned
	 * unchanged.
	 */
	public int getStatus() {
		 
		if ((fileTransferTask != null) )
		{
			if (FileListFragment.WjcsDel) {
				status = KIFileTaskStatus.Del;
				return KIFileTaskStatus.Del;
			}
			if (status == KIFileTaskStatus.Del) {
				return status;
			}
			// map the transfer thread's status code to a task status
			switch (fileTransferTask.getStatus()) {
			case FileTransferTask.STATUS_PAUSE:
				// A pause reported before the transfer has ever been seen running counts as Ready,
				// so a transfer that has not yet begun does not show as paused.
				if(!isFirst){
					status = KIFileTaskStatus.Ready;
					break;
				}else{
					status = KIFileTaskStatus.Pause;
					break;
				}
			case FileTransferTask.STATUS_RUNNING:
				status = KIFileTaskStatus.Running;
				isFirst = true;
				break;
			case FileTransferTask.STATUS_FINISHED:
				status = KIFileTaskStatus.Finished;
				break;
			case FileTransferTask.STATUS_ERROR:
				status = KIFileTaskStatus.Canceled;
				break;
			default:
				status = KIFileTaskStatus.Ready;
				break;
			}
		}
		
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}
	
	public KIFileTask (){}
	
	public KIFileTask (String url, int type_lixian)
	{
		this.url_lixian = url;
		this.type_lixian = type_lixian;
	}
	
	/**
	 * 本地文件
	 */
	public KIFileTask (String localFilePath,String remoteFilePath ,String saveFilePath)
	{
		
		isLan = true;
		isshare = false;
		isRemote = false;
		this.name = localFilePath;
		this.remotepath = remoteFilePath;
		this.localpath = saveFilePath;
	}
	
	/**
	 * 远程文件
	 */
	public KIFileTask (String name ,String deviceId ,String userIdString,int type,String remoteFilePath ,String saveFilePath,String localip)
	{
		this.status = KIFileTaskStatus.WaitForStart;
		isLan = false;
		isshare = false;
		this.name = name;
		
		isRemote = true;
		this.deviceId = deviceId;
		this.userId = userIdString;
		this.type = type;
		this.remotepath = remoteFilePath;
		this.localpath = saveFilePath;
		this.localip = localip;
	}
	
	/**
	 * 分享传输
	 */
	public KIFileTask (String name ,String deviceId ,String userIdString,int type,String remoteFilePath ,String saveFilePath,String localip,int taskid)
	{
		this.status = KIFileTaskStatus.Running;
		isshare = true;
		this.name = name;
		
		isRemote = true;
		this.deviceId = deviceId;
		this.userId = userIdString;
		this.type = type;
		this.remotepath = remoteFilePath;
		this.localpath = saveFilePath;
		this.localip = localip;
		this.taskid = taskid;
	}
	
	
	/**
	 * Set when the transfer first reports running, and cleared by start for non-share tasks.
	 */
	boolean isFirst = false;
	public boolean pause()
	{
		if (this.isRemote) {
			if (this.isProcess) {
				KIFileTaskManager.removeQueue(this);
				isProcess = false;
			}
			if (fileTransferTask != null)
				fileTransferTask.pause();
			this.status = KIFileTaskStatus.Pause;
		}
		return true;
	}

	boolean isPauseFirst = false;
	boolean isFnishFirst = false;
	
	/**
	 * Returns false when the task is already queued, or when a remote task lacks its device, user,
	 * remote or local path. Remote tasks are only queued here and their transfer begins later in
	 * newstart, while LAN tasks start a FileServiceTask at once.
	 */
	public boolean start() { 
		if (this.isRemote)
		{	
			if (this.isProcess) {
				return false;
			}
			if (!isshare) {
				
			
			isFirst = false;
			this.status = KIFileTaskStatus.Ready;
			}
			if (deviceId==null || userId == null ||remotepath== null || localpath ==null)
			{
				
				KIFileTaskManager.delKIFileTask(this.getId()); // the later tasks keep ids equal to their indexes
				return false;
			}
			
			
			

			KIFileTaskManager.addQueue(this);
			
			
			
			
		}
		else if (this.isLan) {
			List< String > files = new ArrayList< String >();
			files.add(this.getRemotepath());
			
			task = new FileServiceTask(files, this.getLocalpath());
			task.start();
			
			
		} 
		
		// Reached by every path that returns true, including a remote task that is only queued;
		// getStatus replaces this value once a transfer thread exists.
		this.status = KIFileTaskStatus.Running;
		return true;
	}
	
	
	
	
	
	/**
	 * A localip of "share" starts a transfer keyed by taskid at once, with no router call, then
	 * sets localip to an empty string so that a later call takes the normal path.
	 */
	public void newstart(){
		if (localip!=null&&localip.equals("share")) {	
			
		fileTransferTask = new FileTransferTask(userId, deviceId, taskid , 0, remotepath,
			 localpath.substring(0, localpath.lastIndexOf("/") + 1));
		fileTransferTask.start();
		localip="";
			return;
		}
		// Type 0 gives direction 2, copying remotepath into the folder of localpath; type 2 gives
		// direction 3, sending localpath to remotepath under the system id. Any other type keeps
		// direction 0 and builds no new transfer.
		int direction = 0;
		if (this.getType() == 0 ) {
			direction = 2;
		}
		else if (this.getType() == 2){
			direction = 3;
		}
		if (fileTransferTask != null)
		if (fileTransferTask.isAlive()) 
		{
		
			fileTransferTask.stop();
		}
		
		if (direction == 2) {
			// The substring keeps everything up to and including the last slash:
			// "/sdcard/dl/a.txt" gives "/sdcard/dl/", and a path with no slash gives "".
			fileTransferTask = new FileTransferTask(userId, deviceId, this.getId(),
					0, remotepath,  localpath.substring(0, localpath.lastIndexOf("/") + 1));
			
				System.out.println("lujing-->"+localpath.substring(0, localpath.lastIndexOf("/") + 1)+"-->remotepath"+remotepath);
				
		}else if (direction == 3)
		{

			fileTransferTask = new FileTransferTask(userId, KIRouterService.getSysId(), this.getId(),
					2, localpath,  remotepath);
			
				System.out.println("lujing-->"+localpath+"-->remotepath"+remotepath);
			}
		
		
		

		  JSONObject
		  router_file_action=KIRouterService.getRouterService().router_file_action(2,
		  KIRouterService.getR_session(), 
		  fileTransferTask.getSrcPath(),direction,fileTransferTask.getFileName(),this.getId());
		  
		  try {
			// The reply's "error" value must be the literal text "null" for the transfer to start;
			// a missing "error" key throws JSONException and cancels the task.
			if (router_file_action!=null&&router_file_action.getString("error").equals("null")) {
				System.out.println("router_file_action-->"+router_file_action);
				fileTransferTask.start();
				retryCount = 0;
			}else {
				// retryCount is static, so failures count across all tasks and reset on any success.
				// Failures one through five cancel the task; the sixth consecutive failure and
				// later ones pause it.
				retryCount ++ ;
				if (retryCount > 5) {
					setStatus(KIFileTaskStatus.Pause);
				} else {
					setStatus(KIFileTaskStatus.Canceled);
				}
				System.out.println("router_file_action2222-->"+router_file_action);
			}
		} catch (JSONException e) {
			setStatus(KIFileTaskStatus.Canceled);
		}
	}

	/**
	 * Only marks the task Del; it stays in the manager's list and any transfer keeps its state.
	 */
	public boolean readydel()
	{   
		this.status = KIFileTaskStatus.Del;
		
		return true;
	}
	/**
	 * A remote task without a transfer (loaded, or still queued) is only marked Pause.
	 */
	public boolean stop()
	{
		if (this.isRemote) {
			if (fileTransferTask != null)
				fileTransferTask.pause();
			this.status = KIFileTaskStatus.Pause;
		}
		return true;
	}
	
	
	
	/**
	 * The Canceled status set here can be replaced on the next getStatus call, which reads an
	 * existing transfer's state instead.
	 */
	public boolean cancel()
	{
		if (this.isRemote) {
			this.stop();
		}
		
		this.status = KIFileTaskStatus.Canceled;
		
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A paused task returns its stored progress, which for a reloaded task is the saved value. A
	 * remote task with a transfer returns the transfer's figure without storing it. A LAN task
	 * copies its service's progress and marks itself Finished at 100 or more.
	 */
	public int getProgress() {
		
		if (getStatus()==KIFileTask.KIFileTaskStatus.Pause) {
			return progress;
		}
		
		if (this.isRemote && fileTransferTask != null) {
				Log.i("info", "fileTransferTask.getProgress()="+fileTransferTask.getProgress());
				
					return fileTransferTask.getProgress();
		}
		if (this.isLan) {
			if (task != null) {
				progress = task.getProgress();
			}
			if (progress >= 100) {
				status = KIFileTaskStatus.Finished;
			}
		}
		
				
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isRemote() {
		return isRemote;
	}

	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRemotepath() {
		return remotepath;
	}

	public void setRemotepath(String remotepath) {
		this.remotepath = remotepath;
	}

	public String getLocalpath() {
		return localpath;
	}

	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}

	public long getLocalFileSize() {
		return localFileSize;
	}

	public void setLocalFileSize(long localFileSize) {
		this.localFileSize = localFileSize;
	}

	
	
	
}
