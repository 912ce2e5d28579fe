/*
 * Holds all task state in static fields: the task list, a queue of remote tasks waiting to start,
 * and two background threads. Tasks enter through addKIFileTask, which starts them at once. Remote
 * tasks go into the queue, and the thread from processQueue calls newstart on them one at a time.
 * saveKIFileTasks and loadKIFileTasks store the list as one JSON array through KIConfig, and
 * loading also starts the queue thread.
 */
package com.gallatia.fileTaskManager;

import android.annotation.SuppressLint;

import com.gallatia.fileTaskManager.KIFileTask.KIFileTaskStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KIFileTaskManager {
	
	/**
	 * Entries are looked up by id as an index, so any code that removes entries must renumber the
	 * ones after it, as delKIFileTask does.
	 */
	@SuppressLint("UseSparseArrays") static public List<KIFileTask>KIFileTaskList = new  ArrayList<KIFileTask>();
	static public Thread managerThread = null;
	
	 private static Thread queueThread = null;
	 private static Queue<KIFileTask> queue = new ConcurrentLinkedQueue<>(); // the UI thread adds and removes, the queue thread takes
	
	/**
	 * Returns true only when no task reports Running or Ready, and an empty list gives true. Each
	 * getStatus call also refreshes that task's stored status from its transfer.
	 */
	public  static boolean canRunning()
	{   boolean canRunnng = true;;
		for (KIFileTask task: KIFileTaskList) {
			switch (task.getStatus()) {
			case KIFileTaskStatus.Running:
				canRunnng = false;
				break;
			case KIFileTaskStatus.Ready:
				canRunnng = false;
				break;
			default:
				break;
			}
			
		}
		return canRunnng ;
	}
	
	/**
	 * Starts the first task, in list order, whose status is WaitForStart. Tasks after it are
	 * passed over without reading their status.
	 */
	public static void startNewTask()
	{
		boolean isdone = false;
		for (KIFileTask task : KIFileTaskList) {
			if (!isdone) {
				switch (task.getStatus()) {
				case KIFileTaskStatus.WaitForStart:
					task.start();
					isdone = true;
					break;
				case KIFileTaskStatus.Pause:
					break;
				default:

					break;
				}
			}
		
		}
	}
	
	
	/**
	 * Duplicates are judged by name alone, so two tasks with the same name but different paths
	 * count as one.
	 */
	public static boolean hasTask(KIFileTask curTask) {
		boolean ishasTask = false;
		for (KIFileTask task :KIFileTaskList) {
			
			if (task.getName().equals(curTask.getName())) {
				ishasTask = true;
				break;
			}
		}
		return ishasTask;
	}
	/**
	 * 增加新任务，如果任务不存在
	 * @param kiFileTask
	 * @return
	 */
	public static int addKIFileTask(KIFileTask kiFileTask)
	{
		// The id is the list index at insertion. Returns the new size (id + 1), or -1 for null or
		// a duplicate. Id-based lookups assume id equals index. delKIFileTask shifts later entries
		// down and gives them their new indexes as ids.
		if (kiFileTask != null && !hasTask(kiFileTask) ) {
			kiFileTask.setId(KIFileTaskList.size());
			KIFileTaskList.add(KIFileTaskList.size(),kiFileTask);
			kiFileTask.start();
			return  KIFileTaskList.size();
		}
		return -1;
	} 
	/**
	 * Throws IndexOutOfBoundsException for an id outside the list.
	 */
	public static KIFileTask getTask(int i){
		return KIFileTaskList.get(i);
	}
	
	
	
	public static boolean addQueue(KIFileTask task)
	{
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<KIFileTask>();
		}
		// Marked before it is offered, so a start call that sees isProcess will not queue the task
		// twice.
		task.isProcess=true;
		return queue.offer(task);
	}
	public static boolean removeQueue(KIFileTask task){
		if (queue == null) {
			return false;
		}else {
			// KIFileTask does not override equals, so this removes only this exact object.
			return queue.remove(task);
		}
		
	}
	
	
	/**
	 * Starts one thread, once. It handles at most one queued task per second. The task is removed
	 * only after newstart returns, so it stays at the head while starting (a pause meanwhile has
	 * removed it already). isProcess is cleared after that.
	 */
	public static void processQueue()
	{
		
		if (queueThread == null) {
			queueThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (queue.size() == 0) {
							continue;
							
						}else {
							KIFileTask task = queue.peek();
							if (task != null) {
								task.newstart();
								
								queue.remove(task);
								task.isProcess=false;
							}else {
								continue;
							}
							
						}
						
					}
					
				}
			});
			queueThread.start();
		}
		
	}
	
	
	public static List<KIFileTask> getAllTask(){
		return KIFileTaskList;
	}
	
	
	
	public static boolean pauseKIFileTask(int id)
	{
		KIFileTask task = KIFileTaskList.get(id);
		return task.pause();
	}
	
	public static boolean pauseAll()
	{   
		for (KIFileTask task: KIFileTaskList) 
		{
			switch (task.getStatus()) {
			case  KIFileTaskStatus.Running :
				task.pause();
				break;

			default:
				break;
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Every branch, default included, calls readydel, so all tasks become Del whatever their
	 * status. None are removed from the list.
	 */
	public static boolean delAll()
	{   
		for (KIFileTask task: KIFileTaskList) 
		{
			switch (task.getStatus()) {
			case  KIFileTaskStatus.Running :
				task.readydel();
				break;
			case  KIFileTaskStatus.Pause :
				task.readydel();
				break;
			case  KIFileTaskStatus.Finished :
				task.readydel();
				break;
				
			default:
				task.readydel();
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Calls start on tasks that are Running, Pause or Del and leaves all others alone. A queued
	 * remote task's start returns false without changes.
	 */
	public static boolean cancelAll()
	{   
		for (KIFileTask task: KIFileTaskList) 
		{
			switch (task.getStatus()) {
			case KIFileTaskStatus.Running :
				task.start();
				break;
			case KIFileTaskStatus.Pause :
				task.start();
				break;
			case KIFileTaskStatus.Del:
				task.start();
				break;
				
			
				
			default:
				break;
			}
		}
		
		return true;
	}
	
	
	
	
	public static boolean pauseKIFileTask(KIFileTask task)
	{
		return task.pause();
	}
	
	/**
	 * Starts the task at once only when no task is Running or Ready; otherwise it marks the task
	 * WaitForStart so startNewTask can pick it up later.
	 */
	public static boolean startKIFileTask(int id)
	{
		KIFileTask task = KIFileTaskList.get(id);
		
		
		if (canRunning()) {
			task.start();
		} else {
			task.setStatus(KIFileTaskStatus.WaitForStart);
		}
		
		return true;
	}
	
	/**
	 * Bounds-checked. The task is paused before removal so its transfer is not left running. The
	 * later tasks' ids follow their new indexes.
	 */
	public static boolean delKIFileTask(int id)
	{
		
		if (id < 0 || id >= KIFileTaskList.size()) {
			return false;
		}
		KIFileTask task  = KIFileTaskList.get(id);
		task.pause();
		KIFileTaskList.remove(id);
		for (int i = id; i < KIFileTaskList.size(); i++) {
			KIFileTaskList.get(i).setId(i);
		}
		
	
		return true;
	}
	
	
	/**
	 * Marks the task Del and returns false in every case.
	 */
	public static boolean readytoDel(int id)
	{
		KIFileTask task  = KIFileTaskList.get(id);
		task.readydel();
		return false;
	}
	
	public static boolean stopKIFileTask(int id)
	{
		KIFileTask task = KIFileTaskList.get(id);
		return task.stop();
	}
	
	public static void pauseAllTask()
	{
		
	}
	
	public static void delAllTask()
	{
		
	}
	
	/**
	 * Writes the fields that JsonToKIFileTask reads back, under the same keys. Progress and status
	 * come from the getters, so a live transfer's values are the ones saved. If a JSONException
	 * occurs, it is printed and the partly filled object is still returned.
	 */
	private static JSONObject  KIFileTaskToJson(KIFileTask task)
	{
		JSONObject  result = new JSONObject();
		try
		{
			result.put("isRemote", task.isRemote());
			result.put("id", task.getId());
			result.put("name", task.getName());
			result.put("progress", task.getProgress());
			result.put("filesize", task.getLocalFileSize());
			result.put("status", task.getStatus());
			
			result.put("localpath",task.getLocalpath());
			result.put("remotepath",task.getRemotepath());
			result.put("type", task.getType());
			result.put("userId",task.getUserId());
			result.put("DeviceId",task.getDeviceId());
			
			
			
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * A missing isRemote key defaults to true, while any other missing key returns null and the
	 * caller skips that entry. Only the fields set here survive a reload, so localip, taskid,
	 * isLan and the transfer threads start out empty or false.
	 */
	private static KIFileTask JsonToKIFileTask(JSONObject json)
	{
		KIFileTask result = new KIFileTask();
		try {
			if (json.has("isRemote")) {
				result.setRemote(json.getBoolean("isRemote"));
			}else {
				result.setRemote(true);
			}
			
			result.setId(json.getInt("id"));
			result.setName(json.getString("name"));
			result.setProgress(json.getInt("progress"));
			result.setLocalFileSize(json.getLong("filesize"));
			result.setStatus(json.getInt("status"));
			result.setLocalpath(json.getString("localpath"));
			result.setRemotepath(json.getString("remotepath"));
			result.setType(json.getInt("type"));
			result.setUserId(json.getString("userId"));
			result.setDeviceId(json.getString("DeviceId"));
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return result;
	}
	
	public static void saveKIFileTasks(){
		
		JSONArray array = new JSONArray();
		
		for (KIFileTask task : KIFileTaskList) {
			array.put(KIFileTaskToJson(task));
		}
		
		
		// The whole list goes under the single key "TASKList", replacing the previous array.
		KIConfig.SaveConfig("TASKList",array.toString());
		
	}
	
	
	/**
	 * Appends to the current list rather than replacing it. It stops at the first array element
	 * that is not a JSON object and keeps the tasks added before it.
	 */
	public static void loadKIFileTasks(){
		processQueue();
		String taskListString = KIConfig.getConfig("TASKList");
		if (taskListString == null) {
			return;
		}		
		JSONArray  array  = null ;
		try {
			array = new JSONArray(taskListString);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return ;
		}
		
		for (int i = 0; i < array.length();i++) {
			JSONObject tmpJsonObject;
			try {
				tmpJsonObject = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			KIFileTask task = JsonToKIFileTask(tmpJsonObject);
			if (task !=null) {
				task.setId(i);
				// A reloaded task has no transfer thread, so a saved Running task is shown as
				// Pause until it is started again.
				if (task.getStatus()==KIFileTaskStatus.Running) {
					task.setStatus(KIFileTaskStatus.Pause);
				}
				KIFileTaskList.add(task);
			}
			
		}
		
		
	}
	
	/**
	 * Every ten seconds the thread saves the list and, when nothing is Running or Ready, starts
	 * the next WaitForStart task. The thread field makes later calls start nothing new.
	 */
	private static void manager()
	{
		if (managerThread == null) {
			managerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					
					while (true) {
						try {
							Thread.sleep(10*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						KIFileTaskManager.saveKIFileTasks();
						if (KIFileTaskManager.canRunning()) {
							KIFileTaskManager.startNewTask();
						}
					}
				}
			});
			managerThread.start();
		}
	}
	
}
