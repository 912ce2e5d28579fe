package com.gallatia.remotefile2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.gallatia.sdk.router.KIServiceImpl;

/*
 * 
 * one remote transfer of one file between the phone and the router, through the
 * file relay. type 0 downloads srcPath (on the router) into the folder destPath,
 * type 2 uploads the local file srcPath into the router's folder destPath, type 4
 * reads srcPath online (a FileTransferPiece of this task is read directly with
 * playFileOnlineRead, so such a task is not started).
 * 
 * the task runs on its own thread: it prepares the file (size and md5 for an
 * upload), makes its pieces and puts them in the static piece queue, which starts
 * at most MAX_RUNNING_PIECES pieces at once, then watches them until they end.
 * A piece resumes from what is already done (the swap file of a download, the
 * offset the relay reports for an upload) and the md5 is checked on the whole
 * file, so a file is carried by one piece.
 * 
 * status codes are those of FileTransferPiece:
 * 0 paused or not started, 1 connecting, 2 info exchanged, 4 running,
 * 32 finished, 128 error
 * 
 * */
public class FileTransferTask {
	/*piece queue*/
	static final int MAX_RUNNING_PIECES = 3; // pieces connected to the relay at once
	private static final LinkedList<FileTransferPiece> queue = new LinkedList<FileTransferPiece>(); // pieces waiting for a slot
	private static final List<FileTransferPiece> runningPieces = new ArrayList<FileTransferPiece>(); // pieces started by the queue
	private static Thread queueThread;
	
	/*status*/
	public static final int STATUS_PAUSE = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_EXCHANGED = 2;
	public static final int STATUS_RUNNING = 4;
	public static final int STATUS_FINISHED = 32;
	public static final int STATUS_ERROR = 128;
	
	/*error codes of the task itself, the same as the piece's*/
	static final int ERROR_NETWORK = 102;
	static final int ERROR_FILE_READ = 207;
	static final int ERROR_FILE_NOT_EXIST = 210;
	
	/*vars*/
	String userId;
	String sysId;
	String r_session;
	String session;
	int taskId;
	int type; // 0 download, 2 upload, 4 online read
	String srcPath;
	String destPath;
	
	String fileMd5;
	long fileTotalSize;
	
	volatile FileTransferPiece[] pieces; // null until the task has made its pieces
	
	Thread worker;
	volatile boolean started;
	volatile boolean paused;
	volatile boolean stopped;
	volatile int error; // error found by the task before a piece runs
	
	public FileTransferTask(String userId,String sysId,int taskId,int type,String srcPath,String destPath){
		this.userId = userId;
		this.sysId = sysId;
		this.taskId = taskId;
		this.type = type;
		this.srcPath = srcPath;
		this.destPath = destPath;
		
		// the relay and the router take the session of the current cloud login
		this.r_session = KIServiceImpl.getR_session();
		this.session = KIServiceImpl.getSessionId();
		
		if(type == 2 && srcPath != null){
			File file = new File(srcPath);
			if(file.exists()){
				setFileTotalSize(file.length());
			}
		}
	}
	
	/*
	 * start the transfer on its own thread, once
	 * */
	public synchronized void start(){
		if(worker != null){
			return;
		}
		started = true;
		paused = false;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				transfer();
			}
		}, "FileTransferTask-" + taskId);
		worker.start();
	}
	
	public boolean isAlive(){
		Thread t = worker;
		return t != null && t.isAlive();
	}
	
	/*
	 * stop for good: the pieces are paused and their connections closed,
	 * and this waits a little for them to release their files
	 * */
	public void stop(){
		stopped = true;
		pause();
		FileTransferPiece[] ps = pieces;
		if(ps != null){
			for(FileTransferPiece piece : ps){
				try {
					if(piece.getSock() != null){
						piece.getSock().close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Thread t = worker;
		if(t != null && t != Thread.currentThread()){
			t.interrupt();
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * pause: queued pieces leave the queue, running ones stop after the frame
	 * in hand; what is done is kept, so a new task on the same file resumes
	 * */
	public boolean pause(){
		paused = true;
		FileTransferPiece[] ps = pieces;
		if(ps != null){
			synchronized (queue) {
				for(FileTransferPiece piece : ps){
					queue.remove(piece);
				}
			}
			for(FileTransferPiece piece : ps){
				piece.pause();
			}
		}
		return true;
	}
	
	public boolean isPause(){
		return paused;
	}
	
	/*
	 * the worker: prepare, make the pieces, queue them and watch them end
	 * */
	private void transfer(){
		if(type != 0 && type != 2){
			System.out.println("task type " + type + " is not transferred by a thread");
			return;
		}
		
		if(type == 2){
			File file = new File(srcPath);
			if(!file.exists() || !file.isFile()){
				error = ERROR_FILE_NOT_EXIST;
				return;
			}
			setFileTotalSize(file.length());
			try {
				setFileMd5(MD5FileUtil.getFileMD5String(file));
			} catch (Exception e) {
				e.printStackTrace();
				error = ERROR_FILE_READ;
				return;
			}
		}
		if(paused){
			return;
		}
		
		FileTransferPiece[] ps = new FileTransferPiece[1];
		ps[0] = new FileTransferPiece(taskId, 0, this);
		pieces = ps;
		for(FileTransferPiece piece : ps){
			if(piece.isError()){ // the piece could not open its file
				System.out.println("piece " + piece.getPieceNum() + " error -> " + piece.getError());
				piece.freeResource();
				return;
			}
		}
		if(paused){
			return;
		}
		for(FileTransferPiece piece : ps){
			piece.preStart();
		}
		
		// a pause can be lost while a piece is still connecting, since the piece
		// sets its own status then, so it is applied again until the piece ends
		while(hasPieceInProgress()){
			if(paused){
				for(FileTransferPiece piece : ps){
					if(piece.isRunning()){
						piece.pause();
					}
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				if(stopped){
					break;
				}
			}
		}
		System.out.println("task " + taskId + " end, status -> " + getStatus() + " progress -> " + getProgress());
	}
	
	/*
	 * a piece is in progress while it waits in the queue or its thread runs
	 * */
	private boolean hasPieceInProgress(){
		FileTransferPiece[] ps = pieces;
		if(ps == null){
			return false;
		}
		for(FileTransferPiece piece : ps){
			if(isQueued(piece) || piece.isAlive()){
				return true;
			}
		}
		return false;
	}
	
	private static boolean isQueued(FileTransferPiece piece){
		synchronized (queue) {
			return queue.contains(piece);
		}
	}
	
	//-----------------------------piece queue ----------------------------
	
	/*
	 * queue a piece; the queue thread starts it when fewer than
	 * MAX_RUNNING_PIECES pieces run
	 * */
	public static boolean addQueue(FileTransferPiece piece){
		if(piece == null){
			return false;
		}
		synchronized (queue) {
			if(queue.contains(piece) || runningPieces.contains(piece)){
				return false;
			}
			queue.add(piece);
			if(queueThread == null){
				queueThread = new Thread(new Runnable() {
					@Override
					public void run() {
						processQueue();
					}
				}, "FileTransferQueue");
				queueThread.setDaemon(true);
				queueThread.start();
			}
			queue.notifyAll();
		}
		return true;
	}
	
	private static void processQueue(){
		synchronized (queue) {
			while(true){
				for(int i = runningPieces.size() - 1; i >= 0; i--){
					if(!runningPieces.get(i).isAlive()){
						runningPieces.remove(i);
					}
				}
				while(runningPieces.size() < MAX_RUNNING_PIECES && !queue.isEmpty()){
					final FileTransferPiece piece = queue.removeFirst();
					if(piece.getTask() != null && piece.getTask().isPause()){
						continue;
					}
					// a piece thread that dies on an exception counts as a network failure
					piece.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread t, Throwable e) {
							e.printStackTrace();
							if(!piece.isError()){
								piece.setError(ERROR_NETWORK);
							}
							piece.freeResource();
						}
					});
					piece.start();
					runningPieces.add(piece);
				}
				if(queue.isEmpty() && runningPieces.isEmpty()){
					queueThread = null;
					return;
				}
				try {
					queue.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
//-----------------------------getter and setter ----------------------------
	
	/*
	 * the codes of FileTransferPiece; a started task whose piece has not
	 * connected yet is connecting (1)
	 * */
	public int getStatus(){
		if(error != 0){
			return STATUS_ERROR;
		}
		FileTransferPiece[] ps = pieces;
		if(ps == null){
			if(started && !paused && isAlive()){
				return STATUS_CONNECTED;
			}
			return STATUS_PAUSE;
		}
		boolean allFinished = true;
		int result = STATUS_PAUSE;
		for(FileTransferPiece piece : ps){
			int s = piece.getStatus();
			if(s == STATUS_ERROR){
				return STATUS_ERROR;
			}
			if(s != STATUS_FINISHED){
				allFinished = false;
			}
			if(s == STATUS_PAUSE && !paused && isQueued(piece)){
				s = STATUS_CONNECTED;
			}
			if(s != STATUS_FINISHED && s > result){
				result = s;
			}
		}
		if(allFinished){
			return STATUS_FINISHED;
		}
		return result;
	}
	
	/*
	 * percent of the file done, counting what earlier tasks on the file did
	 * */
	public int getProgress(){
		if(getStatus() == STATUS_FINISHED){
			return 100;
		}
		long total = getFileTotalSize();
		FileTransferPiece[] ps = pieces;
		if(total <= 0 || ps == null){
			return 0;
		}
		long done = 0;
		for(FileTransferPiece piece : ps){
			done += piece.getPieceReadWriteSize();
		}
		int progress = (int) (done * 100 / total);
		if(progress > 100){
			progress = 100;
		}
		return progress;
	}
	
	public String getFileName(){
		if(srcPath == null){
			return null;
		}
		String path = srcPath;
		while(path.length() > 1 && path.endsWith("/")){
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf("/") + 1);
	}
	
	public FileTransferPiece[] getPieces(){
		return pieces;
	}
	public int getTransferType(){
		return type;
	}
	public String getSrcPath(){
		return srcPath;
	}
	public String getDestPath(){
		return destPath;
	}
	public String getUserId(){
		return userId;
	}
	public String getSysId(){
		return sysId;
	}
	public String getR_session(){
		return r_session;
	}
	public String getSession(){
		return session;
	}
	public String getFileMd5(){
		return fileMd5;
	}
	public void setFileMd5(String fileMd5){
		this.fileMd5 = fileMd5;
	}
	public long getFileTotalSize(){
		return fileTotalSize;
	}
	public void setFileTotalSize(long fileTotalSize){
		this.fileTotalSize = fileTotalSize;
	}
}
