/*
 * Runs on its own thread and copies each source path to one destination through a
 * FileSystemService. Other threads poll it for the current path, the byte totals, the percent done
 * and whether it has finished. The fields are plain and not volatile.
 */
package com.gallatia.file.service;

import java.util.List;

import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;

public class FileServiceTask extends Thread{
	
	String curFilePath;
	String destPath;
	List<String> srcList;
	long total_size=0;
	long copyed_size;
	boolean isFinish;
	int progress;
	int copye_type;
	FileSystemService fileSystemService;
	
	public FileServiceTask(List<String> srcList, String destPath){
		// Starts as an empty string rather than null, so getCopyType's startsWith is safe before
		// run starts.
		this.curFilePath = "";
		this.isFinish = false;
		this.copye_type =1;
		this.fileSystemService = new FileSystemServiceImpl();
		this.srcList = srcList;
		this.destPath = destPath;
		if(srcList.size()>0){
			this.curFilePath = srcList.get(0);
		}
	}
	
	@Override
	public void run(){
		// The total is computed before any copy so that getProgress has a denominator while
		// copying.
		total_size = fileSystemService.getTotalSize(srcList);
		for(String src : srcList){
			this.curFilePath = src;
			fileSystemService.copy(src, destPath);
		}
		this.isFinish = true;
	}
	
	public boolean isTaskFinish(){
		return this.isFinish;
	};
	
	public String gerCurrentPath(){
		return this.curFilePath;
	};
	
	/**
	 * Computes the total lazily when polled before run has set it. A real total of 0 is recomputed
	 * on each call.
	 */
	public long getTotalSize(){
		if(total_size ==0){
			total_size =fileSystemService.getTotalSize(srcList);
		}
		return total_size;
	};
	
	public long getCopyed_size(){
		copyed_size = fileSystemService.getCopyedSize();
		return copyed_size;
	}
	
	public int getCopyType(){
		if(curFilePath.startsWith("smb://")&&destPath.startsWith("smb://")){
			copye_type = 4;
		}else{
			copye_type =1;
		}
		return copye_type;
	}
	
	public int getProgress(){
		if(total_size == 0){
			return 0;
		}else if(isFinish){
			return 100;
		}else{
			// For example, 250 bytes copied of 1000 gives 250*100/1000 = 25. A copied count above
			// the total is clamped to 100.
			progress = (int) (getCopyed_size() * 100 / total_size);
			if(progress > 100){
				return 100;
			}
		}
		return progress;
	}
}
