/*
 * Represents one entry on an SMB share through jcifs and carries out the KIFileItem operations for
 * it: listing, existence and directory checks, folder creation, deletion, opening and previews.
 * Directory listings run on a short-lived worker thread that the caller joins. Deletion and local
 * caching run on a shared pool of five threads. Application, text and image files are copied into
 * a cache under external storage before an activity is started on them, while audio, media and
 * unknown types are handed to the viewer as an HTTP url built from FileUtil's ip and port.
 */
package com.gallatia.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.gallatia.sdk.fileTask.CopyCallBackListener;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.sdk.util.FileOpenCallBack;
import com.gallatia.sdk.util.ImageLoader;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.sdk.util.ShareFileOpen;

import demo.playfile.sdk.util.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class KISMBFileItem extends KIFileItem {

	/**
	 * Static, so one map serves every instance; setPreviewPic stores each decoded preview here
	 * under the item's smb path.
	 */
	public static Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	
	/**
	 * Shared by all instances, so at most five deletions, cache copies and preview copies run at
	 * once.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	
	/**
	 * Static and cleared at the start of every listFiles, so it holds the images of whichever
	 * directory was listed last, by any instance; each entry is a path in the flat cache folder
	 * that setPreviewPic copies into.
	 */
	public static List<String> allImages = new ArrayList<String>();
	
	/**
	 * Runs parallel to allImages: the entry at an index is the smb path whose cached copy sits at
	 * the same index there.
	 */
	public static List<String> allpaths = new ArrayList<String>();
	
	DeleteAsyncTask deleteAsyncTask;
	
	public KISMBFileItem(String path) {
		if (path != null && path.startsWith("smb://")){
			this.path = path;
			try {
				file = new SmbFile(this.path);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} 
		}
	}

	ImageLoader imageLoader = new ImageLoader();
	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * SmbFile the constructor assigns.
	 */
	SmbFile file = null;
	FileSystemService fileService = new FileSystemServiceImpl();

	@Override
	public List<KIFileItem> listFiles() {
		
		// Clearing first makes the static image lists and the child list describe only this
		// listing, even when the share cannot be read.
		allImages.clear();
		allpaths.clear();
		list.clear();
		final KIFileItem item = this;
		// SMB access runs on a worker thread; the caller waits for it to finish
		Thread thread = new Thread(new Runnable(){
			
			@Override
			public void run() {
				try {
					// Anything but a readable, existing directory leaves the list empty rather
					// than failing.
					if(file.exists() && file.canRead() && file.isDirectory()){
						System.out.println("smbfile-->"+file.getPath());
						try {
							for(SmbFile f : file.listFiles()){
								
								FILE_TYPE f_type = Mime_type.get_file_type(f.getPath());
								if(f_type == FILE_TYPE.IMG_FILE){
									allImages.add(Environment.getExternalStorageDirectory().getPath() + "/com.gallatia.data/cache/" + f.getName());
									allpaths.add(f.getPath());
								}
								// Each child gets its own item with this item as parent, so
								// navigation back up can follow the parent.
								KIFileItem fileItem = new KISMBFileItem(f.getPath());
								fileItem.setParent(item);
								System.out.println("smb-->"+f.getPath());
								list.add(fileItem);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
					}
				} catch (SmbException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		thread.start();
		try {
			// join makes the call synchronous, so list is fully filled before it is returned; an
			// interrupt returns whatever was added so far.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public boolean isDir() {
		boolean isDir = true;
		try {
			isDir = file.isDirectory();
		} catch (SmbException e) {
			// A failed lookup is reported as a directory.
			isDir = true;
			e.printStackTrace();
		}
		return isDir;
	}

	@Override
	public boolean exist() {
		try {
			return file.exists();
		} catch (SmbException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void mkDirs() {
		try {
			file.mkdirs();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		// Dropping the cached children makes the next listing start empty.
		list.clear();
	}

	@Override
	public int delete(final String path) {
		
		Runnable runnable = new Runnable(){
			public void run() {
				SmbFile delfile;
				try {
					delfile = new SmbFile(path);
					// Child paths are built by appending entry names to path, so a directory path
					// passed in must end with a slash; subdirectories recurse with a slash
					// appended.
					if (!delfile.isDirectory()) {  
		                delfile.delete();  
		            } else if (delfile.isDirectory()) {  
		                String[] filelist = delfile.list();  
		                for (int i = 0; i < filelist.length; i++) {  
		                    SmbFile delfile1 = new SmbFile(path + filelist[i]);  
		                    if (!delfile1.isDirectory()) {  
		                    	delfile1.delete();  
		                        System.out.println(delfile1.getPath() + "删除文件成功");  
		                    } else if (delfile1.isDirectory()) {  
		                    	delfile.delete();
		                    	delete(path + filelist[i] + "/");  
		                    }  
		                }  
		                System.out.println(delfile.getPath() + "删除成功");  
		                delfile.delete();  
		            }  
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SmbException e) {
					e.printStackTrace();
				}
			}
		};
		// Deletion runs on the pool, so the returned 0 does not say whether the deletion succeeded
		// or has finished.
		executorService.submit(runnable);
		// give the background deletion a moment before returning
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

	Uri uri = null;
	@Override
	public void open(final Context context) {
		String ip = FileUtil.ip;
		int port = FileUtil.port;
		String httpReq = "http://" + ip + ":" + port + "/smb=";
		
		String path2 = path.substring(6);
		try {
			path2 = URLEncoder.encode(path2, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final String url = httpReq+ path2;
		
		final Intent it = new Intent("android.intent.action.VIEW");
		it.addCategory("android.intent.category.DEFAULT");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Application, text and image files are copied into the local cache and opened as a file
		// Uri; audio, media and unknown types are streamed through the HTTP url.
		final FILE_TYPE f_type = Mime_type.get_file_type(path);
		if(f_type == FILE_TYPE.APPLICATION_FILE 
				|| f_type == FILE_TYPE.TEXT_FILE
				|| f_type == FILE_TYPE.IMG_FILE){
			
			final ProgressDialog progressDialog=new ProgressDialog(context);
			progressDialog.setMessage("loading...");
			progressDialog.show();

			// Each file is cached under its host, share and folders, so same-named files of two
			// folders stay apart.
			final String tmpFolderPath = Environment.getExternalStorageDirectory().getPath()+"/com.gallatia.data/cache/"
					+ path.substring(6, path.lastIndexOf("/") + 1);
			
			// Built from the cache folder and the remote name, the copy's local path is the same
			// on every call, which lets the exists check below find it.
			final File file_tmp = new File(tmpFolderPath+file.getName());
			// An existing cached copy is reused without copying again; a copy is made in a folder
			// of its own and moved in once complete, so a copy still running is never taken for it.
			if(!file_tmp.exists()){
				Thread tt = new Thread(){
					
					@Override
					public void run() {
						// The suffix is this Thread object's id, distinct for each Thread created,
						// so two copies of one file never share a folder.
						String part = tmpFolderPath + ".part" + getId() + "/";
						fileService.copy(path, part);
						// The copy is expected at the part folder plus the remote name; the
						// emptied part folder is then removed.
						new File(part + file.getName()).renameTo(file_tmp);
						new File(part).delete();
						
						ShareFileOpen sfo = new ShareFileOpen();
						sfo.setCb(new FileOpenCallBack() {
							
							@Override
							public void fileOpen() {
								// The Uri is built from the moved copy's final location, not from
								// the part folder.
								File file_tmp = new File(tmpFolderPath+file.getName());
								uri = Uri.fromFile(file_tmp);
								it.setDataAndType(uri,
										Mime_type.get_applicaton(f_type));
								context.startActivity(it);
							}
						});
						sfo.execFileOpen();
						progressDialog.dismiss();
					}
				};
				executorService.submit(tt);
			}
			else{
				uri = Uri.fromFile(file_tmp);
				it.setDataAndType(uri,
						Mime_type.get_applicaton(f_type));
				context.startActivity(it);
				progressDialog.dismiss();
			}
			
		}
		else if(f_type == FILE_TYPE.AUDIO_FILE
				|| f_type == FILE_TYPE.MEDIA_FILE){
			// The url points at the HTTP server at FileUtil's ip and port, which is passed the
			// encoded share path.
			uri = Uri.parse(url);
			it.setDataAndType(uri,
					Mime_type.get_applicaton(f_type));
			
			context.startActivity(it);
		}
		else if(f_type == FILE_TYPE.UNKONW_FILE){
			uri = Uri.parse(url);
			it.setDataAndType(uri,
					Mime_type.get_applicaton(f_type));

			/* 调用系统程序 */
			context.startActivity(it);
		}
	}

	@Override
	public KIFileTask copyTo(KIFileItem file) {
		KIFileTask kIFileTask = new KIFileTask(this,file);
		// The item only registers the task with the manager and returns it; the caller can keep it
		// to follow the copy.
		KIFileTaskManager.addKIFileTask(kIFileTask);
		return kIFileTask;
	}

	@Override
	public void mkDirs(String dirName) {
		try {
			// A slash is always inserted, so the new folder lands under this item's path whether
			// or not path ends in one.
			SmbFile smbDir = new SmbFile(path + "/"+ dirName);
			smbDir.mkdirs();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		list.clear();
	}

	@Override
	public void setPreviewPic(final ImageView imageView) {
		

		// Previews use one flat cache folder, unlike open, which nests copies by host and folders;
		// two same-named files from different folders share one cached preview.
		final String tmpFolderPath = Environment.getExternalStorageDirectory().getPath()+"/com.gallatia.data/cache/";
		
		if(!new File(tmpFolderPath).exists()){
			new File(tmpFolderPath).mkdirs();
		}

		File file_tmp = new File(tmpFolderPath+file.getName());
		// When no cached copy exists, this call only starts the copy and sets no image; the
		// preview appears on a later call once the file is cached.
		if(!file_tmp.exists()){
			Thread tt = new Thread(){
				
				@Override
				public void run() {
					fileService.copy(path, tmpFolderPath);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			executorService.submit(tt);
		}
		else{
			// The bitmap is decoded to the ImageView's current size, which is zero if the view has
			// not been laid out yet.
			imageLoader.loadDrawable(tmpFolderPath+file.getName(), imageView.getWidth(), imageView.getHeight(), new ImageLoader.ImageCallBack() {
				
				@Override
				public void imageLoaded(Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
					
				}
			}, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The handler path also stores the bitmap in imageCache under the smb path;
					// the callback path only sets the image.
					super.handleMessage(msg);
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageCache.put(path, bitmap);
					}
				}
			});
		}
	}

	@Override
	public boolean DirExist(String path) {
		boolean isdir = false;
		if (path != null && path.startsWith("smb://")){
			// Asked of a file of its own, so this item keeps its path.
			SmbFile dir;
			try {
				dir = new SmbFile(path);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return isdir;
			} 
			
			try {
				isdir = dir.exists();
			} catch (SmbException e) {
				e.printStackTrace();
				// A failed exists check is reported as present.
				return true;
			}
		}
		
		return isdir;
	}
	

	@Override
	public List<String> getImages(){
		return allImages;
	}
	
	@Override
	public List<String> getBitMapPaths(){
		return allpaths;
	}
	
	@Override
	public void openImagerview(KIFileItem file,CopyCallBackListener listener) {

		// The copy runs as a task registered with the manager like copyTo, with this item as
		// source and the given item as target.
		KIFileTask copyTask = new KIFileTask(this, file);
		KIFileTaskManager.addKIFileTask(copyTask);
		// The listener is told once the copy has ended.
		onFinishOf(copyTask, listener);
	}
	
	private class DeleteAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The params are ignored; the outer item's path decides what is deleted.
			SmbFile delfile;
			String result;
			try {
				delfile = new SmbFile(path);
				if (!delfile.isDirectory()) {  
	                delfile.delete();  
	            } else if (delfile.isDirectory()) {  
	                String[] filelist = delfile.list();  
	                for (int i = 0; i < filelist.length; i++) {  
	                    SmbFile delfile1 = new SmbFile(path + filelist[i]);  
	                    if (!delfile1.isDirectory()) {  
	                    	delfile1.delete();  
	                        System.out.println(delfile1.getPath() + "删除文件成功");  
	                    } else if (delfile1.isDirectory()) {  
	                    	delfile.delete();
	                    	delete(path + filelist[i] + "/");  
	                    }  
	                }  
	                System.out.println(delfile.getPath() + "删除成功");  
	            }  
				// Returns a success message when no exception is thrown and an error message
				// otherwise; onPostExecute only prints it.
				result = "删除成功";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				result = "异常";
			} catch (SmbException e) {
				e.printStackTrace();
				result = "异常";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			System.out.println("result-->"+result);
			// Relisting after the deletion refreshes list and the static image lists.
			listFiles();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
