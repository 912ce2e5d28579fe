/*
 * Base for the storage-specific file items. Subclasses implement listing, existence checks,
 * copying, directory creation and deletion. The base class keeps the shared name, parent, path and
 * the list cache, and waits for copy tasks on behalf of openImagerview.
 */
package com.gallatia.sdk;

import android.content.Context;
import android.widget.ImageView;

import com.gallatia.sdk.fileTask.CopyCallBackListener;
import com.gallatia.sdk.fileTask.KIFileTask;

import java.util.ArrayList;
import java.util.List;

public abstract class KIFileItem {
	String name;
	KIFileItem parent;
	String path;
	List<KIFileItem> list = new ArrayList<KIFileItem>();
	
	
	/**
	 * Takes the last path segment and caches it in name. For example, "/a/b/" gives "b",
	 * "/a/b.txt" gives "b.txt", and "/" gives an empty string.
	 */
	public String getName() {
		
		if(null == path)
		{
			return "";
		} else {
			if(this.path.endsWith("/"))
    		{
    			String tmpPath = this.path.substring(0, path.lastIndexOf("/"));
    			
    			int indexOfSep = tmpPath.lastIndexOf("/");
    			
    			name = tmpPath.substring(indexOfSep+1);
    			
    		} else {
				
				int indexOfSep = this.path.lastIndexOf("/");
					
				name = this.path.substring(indexOfSep+1);
    		}
		}
		
		
		return name;
	}
	public KIFileItem getParent() {
		return parent;
	}
	public void setParent(KIFileItem parent) {
		this.parent = parent;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	
	
	public  abstract void open(Context context);
	
	public abstract List<KIFileItem> listFiles();

	/**
	 * Passing false empties the cache first, so the subclass lists again instead of returning its
	 * cached children.
	 */
	public List<KIFileItem> listFiles(boolean flag) {
		if (!flag) {
			list.clear();
		}

		return listFiles();
	}
	
	public abstract boolean isDir();
	public abstract boolean exist();
	public abstract boolean DirExist(String path);
	public abstract KIFileTask copyTo(KIFileItem file);
	public abstract void mkDirs();
	public abstract void mkDirs(String dirName);
	public abstract int delete(String path);


	public abstract void openImagerview(KIFileItem file,CopyCallBackListener copyCallBackListener);

	/**
	 * Tells the listener of openImagerview once task has copied everything, from a thread of its
	 * own that polls the task; a task deleted from the transfer list is given up.
	 */
	void onFinishOf(final KIFileTask task, final CopyCallBackListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms until progress reaches 100 or the status is Finished.
				while (task.getProgress() < 100 && task.getStatus() != KIFileTask.KIFileTaskStatus.Finished) {
					if (task.getStatus() == KIFileTask.KIFileTaskStatus.Del) {
						return;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt ends the wait without calling the listener.
						return;
					}
				}
				listener.onFinish("over");
			}
		}).start();
	}

	public abstract void setPreviewPic(ImageView imageView);
	public abstract List<String> getImages();
	public abstract List<String> getBitMapPaths();

}
