/*
 * Represents a file or folder on the device's own storage as a KIFileItem, wrapping a java.io.File
 * built from an absolute path. listFiles fills the inherited child list and also the static
 * allImages list that getImages and getBitMapPaths return, so those hold the images of whichever
 * folder any instance listed last. Copies go through KIFileTask objects queued on
 * KIFileTaskManager, and previews are loaded by ImageLoader and kept in the static imageCache
 * keyed by path.
 */
package com.gallatia.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.gallatia.sdk.fileTask.CopyCallBackListener;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.sdk.util.ImageLoader;
import com.gallatia.sdk.util.Mime_type;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KILocalFileItem extends KIFileItem {

	/**
	 * Shared by every local item; setPreviewPic adds each loaded bitmap under its path, and
	 * nothing in this class removes entries.
	 */
	public static Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	public static List<String> allImages = new ArrayList<String>();
	File file = null;
	ImageLoader imageLoader = new ImageLoader();

	public KILocalFileItem(String path) {
		if (path == null || !path.startsWith("/"))
			return;
		this.path = path;
		file = new File(path);
	}

	@Override
	public List<KIFileItem> listFiles() {

		// Both lists are rebuilt from scratch on each call, so allImages holds only the image
		// paths found in this folder.
		list.clear();
		allImages.clear();
		if (!file.exists() || !file.canRead()
				|| !file.isDirectory())
			return list;

		// Each child becomes a new item whose parent is this one; subfolders are not descended
		// into.
		for (File f : file.listFiles()) {
			FILE_TYPE f_type = Mime_type.get_file_type(f.getPath());

			if (f_type == FILE_TYPE.IMG_FILE) {
				allImages.add(f.getPath());
			}

			KILocalFileItem kifile = new KILocalFileItem(f.getPath());
			kifile.setParent(this);
			System.out.println("local-->"+f.getPath());
			list.add(kifile);
		}
		return list;
	}

	@Override
	public boolean isDir() {
		return file.isDirectory();
	}

	@Override
	public boolean exist() {
		return file.exists();
	}


	@Override
	public void mkDirs() {
		file.mkdirs();
		list.clear();
	}

	@Override
	public int delete(String path) {
		// The given path is used, not this item's; folders are emptied depth-first and then
		// removed, and File.delete results are ignored, so 0 comes back either way.
		File file = new File(path);
		if(!file.isDirectory()){
			file.delete();
		}else if(file.isDirectory()){
			String[] filelist = file.list();
			for(int i = 0; i < filelist.length; i++){
				File delfile = new File(path + "/" + filelist[i]);
				if(!delfile.isDirectory()){
					delfile.delete();
					System.out.println(delfile.getAbsolutePath()+"删除文件成功");
				}else if(delfile.isDirectory()){
					delete(path + "/" + filelist[i]);
				}
			}
			System.out.println(file.getAbsolutePath()+"删除成功");
			file.delete();
		}
		return 0;
	}

	@Override
	public void open(Context context) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		// Needed when context is not an Activity, since starting an activity from another kind of
		// context requires a new task.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		FILE_TYPE f_type = Mime_type.get_file_type(this.path);
		
		Uri uri = Uri.fromFile(new File(this.path));
		it.setDataAndType(uri, Mime_type.get_applicaton(f_type));
		context.startActivity(it);

	}

	@Override
	public KIFileTask copyTo(KIFileItem file) {
		KIFileTask task = new KIFileTask(this, file);
		KIFileTaskManager.addKIFileTask(task);
		return task;
	}

	@Override
	public void mkDirs(String dirName) {
		File fileDir = new File(path+"/"+dirName+"/");
		fileDir.mkdirs();
		list.clear();
	}
	
	@Override
	public void setPreviewPic(final ImageView imageView) {
		// The view's current width and height size the decode; the Handler is bound to the calling
		// thread's looper, and bitmaps arriving through it are shown and cached, while null ones
		// are skipped.
		imageLoader.loadDrawable(path, imageView.getWidth(), imageView.getHeight(), new ImageLoader.ImageCallBack() {
		public void imageLoaded(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
				}
		},  new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bitmap bitmap= (Bitmap) msg.obj;
				if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageCache.put(path, bitmap);
					}
				};
			}
		);
	}
	
	/**
	 * Only an absolute path is asked about; this item keeps its own path.
	 */
	@Override
	public boolean DirExist(String path) {
		boolean isExsit = false;
		if (path == null || !path.startsWith("/"))
			return isExsit;
		isExsit=new File(path).exists();
		return isExsit;
	}
	@Override
	public List<String> getImages(){
		// Returns the shared list itself, not a copy, so a later listFiles on any local item
		// changes it.
		return allImages;
	}

	@Override
	public List<String> getBitMapPaths() {
		return allImages;
	}

	@Override
	public void openImagerview(KIFileItem file, CopyCallBackListener listener) {
		KIFileTask task = new KIFileTask(this, file);
		KIFileTaskManager.addKIFileTask(task);
		// The listener is told once the copy has ended.
		onFinishOf(task, listener);
	}
}
