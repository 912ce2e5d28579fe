/*
 * Holds the static list of file tasks, in which each task's id must equal its index, and a queue
 * that feeds remote tasks to one background thread. addKIFileTask appends a task and starts it; a
 * remote task then comes back through addQueue and is run by processQueue's thread through
 * newstart. The list is saved as a JSON array under the "TASKList" key of KIConfig and restored by
 * loadKIFileTasks. Every field and method is static, so all callers share one list and one queue.
 */
package com.gallatia.sdk.fileTask;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KIFileTaskManager {

	@SuppressLint("UseSparseArrays")
	public static List<KIFileTask> KIFileTaskList = new ArrayList<>();
	public static Thread managerThread = null;
	private static Queue<KIFileTask> queue = new ConcurrentLinkedQueue<>(); // the UI thread adds and removes, the queue thread takes
	private static Thread queueThread = null;
	
	/**
	 * Values must match KIFileTask.KIFileTaskStatus, since statuses returned by tasks are compared
	 * against these.
	 */
	public static class KIFileTaskStatus {

		public final static int Ready = 0;
		public final static int Running = 1;
		public final static int Pause = 2;

		public final static int Canceled = 3;
		public final static int Finished = 4;		
		public final static int WaitForStart = -1;
		public final static int WaitForPause = -2;
		public final static int Del = 6;  
	}
	
	
	/**
	 * True only when no task reports Ready or Running, so an empty list gives true. Each getStatus
	 * call may refresh a task's status from its transfer.
	 */
	public static boolean canRunning() {
		boolean canRun = true;
		for (KIFileTask kiFileTask : KIFileTaskList) {
			switch (kiFileTask.getStatus()) {
			case KIFileTaskStatus.Ready:
			case KIFileTaskStatus.Running:
				canRun= false;
				break;
			default:
				break;
			}
		}
		return canRun;
	}

	/**
	 * Starts at most one task: the first in list order whose status is WaitForStart.
	 */
	public static void startNewTask() {
		boolean start = false;
		for (KIFileTask kiFileTask : KIFileTaskList) {
			if (start)
				break;
			switch (kiFileTask.getStatus()) {
			case KIFileTaskStatus.WaitForStart:
				kiFileTask.start();
				start = true;				
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Tasks count as duplicates by name and source path, so same-named files of two folders are
	 * both copied.
	 */
	public static boolean hasTask(KIFileTask task){
		boolean has = false;
		for (KIFileTask tasktmp : KIFileTaskList) {
			// String.valueOf turns a null path into "null", so two null source paths count as
			// equal.
			if(tasktmp.getName().equals(task.getName())
					&& String.valueOf(tasktmp.getSrcPath()).equals(String.valueOf(task.getSrcPath()))){
				has =true;
				break;
			}
		}
		
		return has;
	}
	
	/**
	 * The id is set to the current size before appending, so id equals index. Returns the new list
	 * size, or -1 for null or a duplicate.
	 */
	public static int addKIFileTask(KIFileTask task) {
		if (task != null&&!hasTask(task)) {
			task.setId(KIFileTaskList.size());
			KIFileTaskList.add(KIFileTaskList.size(), task);
			// A remote task is queued here and a local one starts copying. If start rejects a
			// remote task because a field is missing, it removes the task again by id.
			task.start();
			return KIFileTaskList.size();
		}
		return -1;
	}

	public static KIFileTask getTask(int id) {
		return KIFileTaskList.get(id);
	}

	/**
	 * Marks the task queued and makes sure the queue thread exists before offering it. The
	 * thread's first check comes after a one-second sleep. offer on this unbounded queue returns
	 * true.
	 */
	public static boolean addQueue(KIFileTask task) {
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<>();
		}
		task.isProcess = true;
		processQueue();
		return queue.offer(task);
	}
	public static boolean removeQueue(KIFileTask task) {
		if (queue == null) {
			return false;
		}
		return queue.remove(task);
	}
	/**
	 * One background thread, started once, checks the queue every second. The head stays queued
	 * while newstart runs (unless a pause removes it), and isProcess is cleared only after it is
	 * removed.
	 */
	public static void processQueue() {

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
						
						if(queue.size() != 0){
							KIFileTask task = queue.peek();
							if(task != null){
								// newstart runs on this thread, so the next queued task waits
								// until it returns.
								task.newstart();
							
								queue.remove(task);
								task.isProcess = false;
							}
						}
						
					}
				}
			});
			queueThread.start();
		}
	}
	public static List<KIFileTask> getAllTask() {	
		return KIFileTaskList;
	}

	/**
	 * An id outside the list makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public static boolean pauseKIFileTask(int id) {
		KIFileTask task = KIFileTaskList.get(id);
		return task.pause();
	}

	public static boolean pauseAll() {
		for (KIFileTask kiFileTask : KIFileTaskList) {
			switch (kiFileTask.getStatus()) {
			case KIFileTaskStatus.Running:
				kiFileTask.pause();
				break;
			default:
				break;
			}
		}
		return true;
	}
	/**
	 * Every branch calls readydel, so each task is marked Del whatever its status, and nothing is
	 * removed from the list.
	 */
	public static boolean delAll() {
		for (KIFileTask kiFileTask : KIFileTaskList) {
			switch (kiFileTask.getStatus()) {
			case KIFileTaskStatus.Running:
				kiFileTask.readydel();
				break;
			case KIFileTaskStatus.Pause:
				kiFileTask.readydel();
				break;
			case KIFileTaskStatus.Finished:
					kiFileTask.readydel();
					break;	
			default:
				kiFileTask.readydel();
				break;
			}
		}
		return true;
	}
	/**
	 * Starts each task whose status is not Pause, pauses the Pause ones again, then sets every
	 * task to WaitForStart over whatever start set.
	 */
	public static boolean cancelAll() {
		for (KIFileTask kiFileTask : KIFileTaskList) {
			switch (kiFileTask.getStatus()) {
			case KIFileTaskStatus.Running:
				kiFileTask.start();
				break;
			case KIFileTaskStatus.Pause:
				kiFileTask.pause();				
				break;
			case KIFileTaskStatus.Del:
				kiFileTask.start();
				break;	
			default:
				kiFileTask.start();
				break;
			}
			//status设为-1（等待开始）
			kiFileTask.setStatus(KIFileTaskStatus.WaitForStart);
		}
		return true;
	}
	public static boolean pauseKIFileTask(KIFileTask task) {	
		return task.pause();
	}
	
	/**
	 * Starts the task now only when no task is Ready or Running; otherwise it is marked
	 * WaitForStart for startNewTask to pick up.
	 */
	public static boolean startKIFileTask(int id) {
		KIFileTask task = KIFileTaskList.get(id);
		if(canRunning()){
			task.start();
		}else{
			task.setStatus(KIFileTaskStatus.WaitForStart);
		}
		return true;
	}

	/**
	 * Returns false for an out-of-range id. The later tasks' ids follow their new indexes.
	 */
	public static boolean delKIFileTask(int id) {

		if (id < 0 || id >= KIFileTaskList.size()) {
			return false;
		}
		KIFileTask task = KIFileTaskList.get(id);
		// Pausing first takes a queued remote task out of the queue and pauses its transfer.
		task.pause();
		KIFileTaskList.remove(id);
		for (int i = id; i < KIFileTaskList.size(); i++) {
			KIFileTaskList.get(i).setId(i);
		}
		
		return true;
	}
	/**
	 * Marks the task Del but keeps it in the list; the result is false in every case.
	 */
	public static boolean readytoDel(int id) {
		KIFileTask task = KIFileTaskList.get(id);
			
		 task.readydel();
		return false;
	}
	
	public static boolean stopKIFileTask(int id) {
		KIFileTask task = KIFileTaskList.get(id);
		return task.stop();

	}

	public static void pauseAllTask() {

	}

	public static void delAllTask() {

	}
	

	/**
	 * getProgress and getStatus may update the task's cached values during serialization. Session
	 * ids and file size are not written, so a restored task carries only userId and sysId.
	 */
	private static JSONObject KIFileTaskToJson(KIFileTask kiFileTask) {
		JSONObject jsonTask = new JSONObject();
		try {
			jsonTask.put("isRemote", kiFileTask.isRemote());
			jsonTask.put("id", kiFileTask.getId());
			jsonTask.put("name", kiFileTask.getName());
			jsonTask.put("progress", kiFileTask.getProgress());
			jsonTask.put("status", kiFileTask.getStatus());
			jsonTask.put("srcPath", kiFileTask.getSrcPath());
			jsonTask.put("destPath", kiFileTask.getDestPath());
			jsonTask.put("type", kiFileTask.getType());
			jsonTask.put("userId", kiFileTask.getUserId());
			jsonTask.put("sysId", kiFileTask.getSysId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonTask;
	}

	/**
	 * A missing isRemote key means the task is taken as remote. Any other missing key makes the
	 * whole entry null, and loading then skips it.
	 */
	private static KIFileTask JsonToKIFileTask(JSONObject jsonObject) {
		KIFileTask task = new KIFileTask();
		try {
			if (jsonObject.has("isRemote")) {
				task.setRemote(jsonObject.getBoolean("isRemote"));
			} else {
				task.setRemote(true);
			}
			task.setId(jsonObject.getInt("id"));
			task.setName(jsonObject.getString("name"));
			task.setProgress(jsonObject.getInt("progress"));
			task.setStatus(jsonObject.getInt("status"));
			task.setSrcPath(jsonObject.getString("srcPath"));
			task.setDestPath(jsonObject.getString("destPath"));
			task.setType(jsonObject.getInt("type"));
			task.setUserId(jsonObject.getString("userId"));
			task.setSysId(jsonObject.getString("sysId"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return task;
	}

	/**
	 * Replaces the whole TASKList value with the current list, one object per task in index order.
	 */
	public static void saveKIFileTasks() {
		JSONArray array = new JSONArray();
		for (KIFileTask kiFileTask : KIFileTaskList) {
			array.put(KIFileTaskToJson(kiFileTask));
		}
		KIConfig.SaveConfig("TASKList", array.toString());
	}

	/**
	 * Also makes sure the queue thread is running. A malformed array or element stops loading at
	 * that point, and tasks already read stay in the list.
	 */
	public static void loadKIFileTasks() {
		processQueue();
		String taskListString = KIConfig.getConfig("TASKList");
		if (taskListString != null) {
			JSONArray array = null;
			try {
				array = new JSONArray(taskListString);

			} catch (JSONException e) {

				e.printStackTrace();
				return;
			}

			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = null;
				try {
					jsonObject = array.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				KIFileTask task = JsonToKIFileTask(jsonObject);
				if (task != null) {
					task.setId(i);
					// A task saved as Running has no live transfer after a restore, so it comes
					// back as Pause.
					if(task.getStatus()==KIFileTaskStatus.Running){
						task.setStatus(KIFileTaskStatus.Pause);
					}					
					KIFileTaskList.add(task);					
				}
			}
			
		}
	}

	/**
	 * Every ten seconds the thread saves the list and, when no task is Ready or Running, starts
	 * the first WaitForStart task.
	 */
	private static void manager() {

		if (managerThread == null) {
			
			managerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						saveKIFileTasks();
						
						if (canRunning()) {
							startNewTask();
						}
					}
					
				}
			});
			
			managerThread.start();						
		}
	}


}
