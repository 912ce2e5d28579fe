/*
 * Copies a list of source paths into one destination on its own thread, using a FileSystemService
 * the task creates, while other threads poll its state. run() sums the sizes first, then copies
 * the sources in list order with a 100 ms pause after each, and sets the finish flag last. The
 * getters read those fields and the service's copied size.
 */
package com.gallatia.sdk.router;

import java.util.List;

public class FileServiceTask extends Thread {
	List<String>srcList;
	String  destPath;
	long    total_size = 0;
	long    copyed_size;
	int     progress;
	
	String  curFilePath = "";
	boolean isFinish = false;
	int     copye_type = 1;   
	FileSystemService   fileSystemService = new FileSystemServiceImpl();

	
	public FileServiceTask(List<String>srcList, String destPath) {
		super();
		this.srcList  = srcList;
		this.destPath = destPath;
		
		// An empty list leaves the current path empty rather than calling get(0).
		if (srcList.size()>0)
			curFilePath = srcList.get(0);
	}
	
	@Override
	public void run() {
		
		total_size = fileSystemService.getTotalSize(srcList);
		System.out.println("file total size  -> " + total_size);
		
		for(String src:srcList) {
			curFilePath = src;
			fileSystemService.copy(src, destPath);
			
            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	

		isFinish = true;
	}
	
	public boolean	isTaskFinish() {
		return isFinish;
	}
	
	public String gerCurrentPath() {
		return curFilePath;
	}
	
	public long getTotalSize() {
		if (total_size==0)
			total_size = fileSystemService.getTotalSize(srcList);
		
		return total_size;
	}
	
	public long getCopyed_size() {
		copyed_size = fileSystemService.getCopyedSize();
		return copyed_size;
	}
	
	public int getCopyType() {
		// 4: remote-to-remote copy, 1: any other copy
		if (curFilePath.startsWith("smb://") && destPath.startsWith("smb://")) {
			copye_type = 4;
		} else {
			copye_type = 1;
		}
		return copye_type;
	}
	
	public int getProgress() {
		int result = 100;
		if (total_size == 0) {
			result = 0;
		} else if (!isFinish) {
			// Example: 250 of 1000 copied gives 25. A value above 100 keeps the default of 100,
			// which is also returned once the task has finished.
			progress = (int) (getCopyed_size() * 100 / total_size);	
			if (progress <= 100)
				result = progress;
		}
		
		return result;
	}
	
}
