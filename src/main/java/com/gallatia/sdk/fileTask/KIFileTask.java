/*
 * Describes one copy job between local, SMB, FTP or remote locations and drives it through one of
 * two engines. For a remote task, start adds it to KIFileTaskManager's queue; the queue thread
 * later calls newstart, which asks the router to accept the action and only then runs a
 * FileTransferTask. Other tasks run at once as a FileServiceTask on the source path. getStatus,
 * getProgress and getFileSize read live values from whichever engine exists and cache them in
 * status, progress and fileSize. retryCount is static, so one count is shared by every task.
 */
package com.gallatia.sdk.fileTask;

import android.util.Log;

import com.gallatia.remotefile2.FileTransferTask;
import com.gallatia.sdk.KIFTPFileItem;
import com.gallatia.sdk.KIFileItem;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KIRemoteFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.sdk.router.FileServiceTask;
import com.gallatia.sdk.router.KIServiceImpl;
import com.gallatia.sdk.router.RouterServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KIFileTask {

	/**
	 * Set by the two-item constructor to whether the source is a directory, and only when the
	 * destination is one.
	 */
	public boolean isDirCopy = false;
	/**
	 * True while the task sits in the manager's queue: addQueue sets it, and the queue thread or
	 * pause clears it. While it is set, start refuses to queue the task again.
	 */
	public boolean isProcess = false;
	String name;
	int id;
	/**
	 * Transfer direction passed to FileTransferTask: 0 from remote to local and 2 from local to
	 * remote. newstart maps these to router actions 2 and 3.
	 */
	int type;

	boolean isRemote;
	int status;
	int progress=0;
	/**
	 * Set once the transfer has been seen running, so a later paused state reports Pause instead
	 * of Ready.
	 */
	boolean isFirst=false;

	String sysId;
	String userId;
	String sessionId;
	String r_session;
	
	String srcPath;
	String destPath;
	/**
	 * Static, so failures of any task add to one count; newstart resets it to 0 after a router
	 * success.
	 */
	public static int retryCount=0;
	public static int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		KIFileTask.retryCount = retryCount;
	}

	long fileSize;


	/**
	 * Values must match KIFileTaskManager.KIFileTaskStatus, because the manager compares these
	 * tasks' statuses against its own constants.
	 */
	public static class KIFileTaskStatus {

		public final static int Ready = 0;
		public final static int Running = 1;
		public final static int Pause = 2;

		public final static int Canceled = 3;
		public final static int Del = 6;
		public final static int Finished = 4;		
		public final static int WaitForStart = -1;
		public final static int WaitForPause = -2;
	}
	
	FileTransferTask fileTransferTask;
	FileServiceTask task;

	public KIFileTask() {
	}
	
	/**
	 * Does nothing unless the destination is a directory, and then every field keeps its default.
	 * Otherwise it copies the session values from KIServiceImpl and calls the setter for the
	 * source and destination kinds. A pair with no branch, such as SMB to remote, leaves name and
	 * paths null.
	 */
	public KIFileTask(KIFileItem srcFile,KIFileItem destFile) {
		if (destFile.isDir()) {
			isDirCopy = srcFile.isDir();
			userId = KIServiceImpl.getUserId();
			sysId = KIServiceImpl.getSysId();
			sessionId=KIServiceImpl.getSessionId();
			r_session=KIServiceImpl.getR_session();
			
			if (srcFile instanceof KILocalFileItem) {

				if (destFile instanceof KILocalFileItem) {
					localToLocal(srcFile, destFile);
				} else if (destFile instanceof KISMBFileItem) {
					localToSmb(srcFile, destFile);
				} else if (destFile instanceof KIRemoteFileItem) {
					localToRemote(srcFile, destFile);
			
				}else if (destFile instanceof KIFTPFileItem) {
					localToFtp(srcFile, destFile);
			
				}

			} else if(srcFile instanceof KIRemoteFileItem){

				if (destFile instanceof KILocalFileItem) {
					remoteToLocal(srcFile, destFile);
				} else {
					System.out.println("not support");
				}
			} else if (srcFile instanceof KISMBFileItem) {

				if (destFile instanceof KILocalFileItem) {
					smbToLocal(srcFile, destFile);
				}else if (destFile instanceof KISMBFileItem) {
					smbToSmb(srcFile, destFile);
				}
			}else if (srcFile instanceof KIFTPFileItem) {
				if (destFile instanceof KILocalFileItem) {
					ftpToLocal(srcFile, destFile);
				}else if (destFile instanceof KIFTPFileItem) {
					ftpToFtp(srcFile, destFile);
				}
			}
		}
	}
	
	
	
	/**
	 * Sets the session values and paths but not name or isRemote, so isRemote stays false and
	 * start runs a FileServiceTask.
	 */
	public KIFileTask(String srcPath, String destPath) {
		userId = KIServiceImpl.getUserId();
		sysId = KIServiceImpl.getSysId();
		sessionId=KIServiceImpl.getSessionId();
		r_session=KIServiceImpl.getR_session();
		
		
		this.srcPath = srcPath;
		this.destPath = destPath;

	}

	
	/**
	 * Sets only the paths; name and the session values stay null.
	 */
	public KIFileTask(String name,String srcPath, String destPath) {
		isRemote = false;
		this.srcPath = srcPath;
		this.destPath = destPath;
	}
	
	/**
	 * Each pair setter copies the source name and path and the destination path. Only
	 * remoteToLocal and localToRemote set isRemote to true and set type.
	 */
	public  void localToSmb(KIFileItem local,KIFileItem dest){
		isRemote = false;
		name=local.getName();
		srcPath =local.getPath();
		destPath=dest.getPath();
	}
	
	public  void localToLocal(KIFileItem local,KIFileItem dest){
		isRemote = false;
		name=local.getName();
		srcPath =local.getPath();
		destPath=dest.getPath();
	}
	
	public  void smbToLocal(KIFileItem smb,KIFileItem dest){
		isRemote= false;
		name=smb.getName();
		srcPath=smb.getPath();
		destPath=dest.getPath();
	}
	
	public  void smbToSmb(KIFileItem smb,KIFileItem dest){
		isRemote= false;
		name=smb.getName();
		srcPath=smb.getPath();
		destPath=dest.getPath();
	}
	
	public void remoteToLocal(KIFileItem remote,KIFileItem dest){
		isRemote= true;
		name=remote.getName();
		srcPath=remote.getPath();
		destPath=dest.getPath();
		// download
		type = 0;
	}
	public void localToRemote(KIFileItem local,KIFileItem dest){
		isRemote= true;
		name=local.getName();
		srcPath=local.getPath();
		destPath=dest.getPath();
		// upload
		type = 2;
	}

	public void  localToFtp(KIFileItem local,KIFileItem dest){
		isRemote= false;
		name=local.getName();
		srcPath=local.getPath();
		destPath=dest.getPath();
	}
	public void  ftpToLocal(KIFileItem ftp,KIFileItem dest){
		isRemote= false;
		name=ftp.getName();
		srcPath=ftp.getPath();
		destPath=dest.getPath();
	}
	public void ftpToFtp(KIFileItem ftp,KIFileItem dest){
		isRemote= false;
		name=ftp.getName();
		srcPath=ftp.getPath();
		destPath=dest.getPath();
	}
	
	public boolean isDirCopy(){
		return isDirCopy;
	}
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * With a FileTransferTask, status is recomputed from it on every call, except that Del is kept
	 * once set. Without one, the stored status is returned unchanged.
	 */
	public int getStatus() {

		if (fileTransferTask != null) {

			if (status == KIFileTaskStatus.Del) {
				return status;
			}
			// map the transfer task's status codes onto task statuses
			switch (fileTransferTask.getStatus()) {
			case FileTransferTask.STATUS_RUNNING:
				status = KIFileTaskStatus.Running;
				isFirst= true;
				break;
			case FileTransferTask.STATUS_ERROR:
				status = KIFileTaskStatus.Canceled;
				break;
			case FileTransferTask.STATUS_PAUSE:			
				// Example: a transfer paused before it was ever seen running reports Ready, and
				// one paused after running reports Pause.
				if(!isFirst){
					status = KIFileTaskStatus.Ready;
				}else{
					status = KIFileTaskStatus.Pause;
				}			
				break;
			case FileTransferTask.STATUS_FINISHED:
				status = KIFileTaskStatus.Finished;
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

	/**
	 * Only remote tasks change: a queued task is taken out of the queue before its transfer is
	 * paused. Local tasks are left as they are, and the result is true either way.
	 */
	public boolean pause() {
		if (isRemote) {
			if(isProcess){
				KIFileTaskManager.removeQueue(this);
				isProcess = false;
			}
			
			if (fileTransferTask != null) {
				fileTransferTask.pause();
			}
			
			status = KIFileTaskStatus.Pause;
		}

		return true;

	}

	/**
	 * Remote tasks are queued, not started. It returns false if the task is already queued, or if
	 * sysId, userId or a path is null; in that case the task is also removed from the manager's
	 * list by its id.
	 */
	public boolean start() {
	
		if (isRemote) {
			if(isProcess){
				return false;
			}
			if(sysId==null||userId==null||srcPath == null||destPath == null){
				KIFileTaskManager.delKIFileTask(getId()); // the later tasks keep ids equal to their indexes
				return false;
			}
			
			KIFileTaskManager.addQueue(this);
		}else {
			// A local task starts at once on a new FileServiceTask that holds the single source
			// path and replaces any earlier one.
			List<String> files= new ArrayList<>();
			files.add(srcPath);
			task = new FileServiceTask(files,destPath);
			System.out.println("file -> task start");
			task.start();
		}
		// Running is set in both branches, even for a remote task still waiting in the queue. Once
		// a FileTransferTask exists, getStatus overwrites this value.
		status = KIFileTaskStatus.Running;

		return true;
	}
	
	/**
	 * Runs on the manager's queue thread. Any live earlier transfer is stopped and replaced, then
	 * the router is told about the action. The transfer starts only when the response's "error"
	 * field is the string "null".
	 */
	public void newstart() {
		if (fileTransferTask != null&& fileTransferTask.isAlive()) {
			fileTransferTask.stop();
		}		

		fileTransferTask = new FileTransferTask(userId, sysId,getId(), type, srcPath,
				destPath);
		System.out.println("srcPath -> "+srcPath+"\r\n"+" destPath -> "+destPath);
		//只有发送成功才start
		int action;
		// Example: type 0 gives action 2, type 2 gives action 3, and any other type gives action
		// 0.
		if(type==0){
			action = 2;
		}else if(type==2){
			action = 3;
		}else {
			action = 0;
		}
		
		 RouterServiceImpl routerServiceImpl=new RouterServiceImpl(userId, sysId, sessionId);
		 JSONObject response=routerServiceImpl.router_file_action(2, r_session,fileTransferTask.getSrcPath() , action, fileTransferTask.getFileName(),getId());
		 try {
			// A null response goes to the failure branch. A response without an "error" key makes
			// getString throw JSONException, which sets Canceled.
			if(response!=null&&response.getString("error").equals("null")){
				 
				System.out.println("router_file_action-->"+response);
				fileTransferTask.start();
				retryCount=0;
				} else{
					retryCount++;
					setRetryCount(retryCount);	
					if(retryCount>5){
					setStatus(KIFileTaskStatus.Pause);
					}else {
						setStatus(KIFileTaskStatus.Canceled);		
					}
					System.out.println("router_file_action2222-->"+response);
				}
		} catch (JSONException e) {
			setStatus(KIFileTaskStatus.Canceled);	
		}

	}
	

	/**
	 * Marks the task Del, which getStatus then keeps whatever the transfer reports. A remote
	 * transfer is paused, but the task stays in the queue.
	 */
	public boolean readydel() {
		if (isRemote) {
			if(fileTransferTask != null) fileTransferTask.pause();
		}
		status = KIFileTaskStatus.Del;
		return true;
	}

	/**
	 * Like pause, but it neither removes the task from the queue nor clears isProcess.
	 */
	public boolean stop() {
		if (isRemote) {
			if (fileTransferTask != null) {
				fileTransferTask.pause();
			}

			status = KIFileTaskStatus.Pause;

		}

		return true;

	}

	/**
	 * For remote tasks this goes through stop, which sets Pause, and then Canceled replaces it.
	 */
	public boolean cancel() {
		if (isRemote) {
			stop();
		}
		status = KIFileTaskStatus.Canceled;
		return true;
	}

	/**
	 * A Pause status returns the cached progress. Remote tasks return the transfer's live value
	 * without caching it. Local tasks cache the service task's value and switch to Finished at 100
	 * or when the service reports finished.
	 */
	public int getProgress() {
		
		if(getStatus()==KIFileTaskStatus.Pause){
			return this.progress;
		}
		if (isRemote) {
			if (fileTransferTask != null) {
				Log.i("info", "fileTransferTask.getProgress()="+fileTransferTask.getProgress());
				return fileTransferTask.getProgress();
			}
		} else {

			if (task != null) {
				this.progress = task.getProgress();
			}
			if(this.progress>=100 ||(task != null && task.isTaskFinish())){
				status = KIFileTaskStatus.Finished;
			}
			return this.progress;
		}
		return this.progress;
	}
	/**
	 * For local tasks, onFinish("over") is called once progress reaches 100 or the service task
	 * finishes, and again on every later call. Remote tasks only log, and onError is not called
	 * here.
	 */
	public void getImageProgress(CopyCallBackListener callback) {
		getStatus();
		if (isRemote) {
			if (fileTransferTask != null) {
				Log.i("info", "fileTransferTask.getProgress()="+fileTransferTask.getProgress());
				
			}
		} else {
			
			if (task != null) {
				this.progress = task.getProgress();
			}
			if(this.progress>=100 ||(task != null && task.isTaskFinish())){
				
				callback.onFinish("over");
			}
			
		}
		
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


	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}


	public void setName(String name){
		this.name = name;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * Remote tasks report the transfer's total size when a transfer exists. Local tasks refresh
	 * the cache from the service task. In every other case it returns the value given to
	 * setFileSize.
	 */
	public long getFileSize() {
		if (isRemote) {
			if (fileTransferTask != null) {
				return fileTransferTask.getFileTotalSize();
			}
		} else {

			if (task != null) {
				this.fileSize = task.getTotalSize();
			}
		
			return this.fileSize;
		}
		return fileSize;
	}

}
