/*
 * Represents a file or folder stored on the router, reached through RouterService calls built from
 * the session values held by KIServiceImpl. listFiles fetches and caches the children; mkDirs and
 * delete send file actions and clear that cache so the next listFiles asks again. open shows
 * router files in an outside viewer: images are first downloaded into the app's external cache
 * through a KIFileTask polled until finished, while other types are handed over as an HTTP address
 * on the router. The task and openImage fields tie open to stopTask, which the back key on open's
 * progress dialog calls.
 */
package com.gallatia.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.gallatia.sdk.fileTask.CopyCallBackListener;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;
import com.gallatia.sdk.router.KIServiceImpl;
import com.gallatia.router.services.RouterService;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.sdk.service.PlayFileService;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.sdk.util.FileOpenCallBack;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.sdk.util.ShareFileOpen;

import demo.playfile.sdk.util.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KIRemoteFileItem extends KIFileItem {
	/**
	 * One pool of five threads shared by all remote items, used for deletes and for the image
	 * download polling in open.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	KIFileTask task;
	boolean isDir = true;
	Uri uri = null;
	FileSystemService fileService = new FileSystemServiceImpl();
	File file = null;
	KIRemoteFileItem remote = null;
	ProgressDialog progressDialog = null;

	/**
	 * Keeps open's polling loop going; cleared once the image has been opened, or by stopTask.
	 */
	boolean openImage = true;
	int downId = 0 ;
	public static void startPalyService(Context context) {
			Intent intent = new Intent(context, PlayFileService.class);
			context.startService(intent);
	}

	public static void stopPalyService(Context context) {
			Intent intent = new Intent(context, PlayFileService.class);
			context.stopService(intent);
	}

	public KIRemoteFileItem(String path) {
		if (path == null || !path.startsWith("/"))
			return;

		this.path = path;
		Log.i("file", "remotepath===>" + path);
	}

	public KIRemoteFileItem(String path, boolean isDir) {
		if (path == null || !path.startsWith("/"))
			return;

		this.path = path;
		// The field holds the opposite of the argument; listFiles passes false for entries of type
		// 0, so those report isDir true, and type 1 entries report false.
		this.isDir = !isDir ? true : false;
	}

	@Override
	public List<KIFileItem> listFiles() {
		// A non-empty list is reused as is; an empty one, including after a failed or empty fetch,
		// triggers a new request.
		if (!list.isEmpty()) {
			return list;
		} else {
			final KIRemoteFileItem item = this;
			// The request runs on a new thread and the caller waits on join, so the method returns
			// only after the list has been filled or the fetch has failed.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					RouterService router = new RouterServiceImpl(KIServiceImpl.getUserId(), KIServiceImpl.getSysId(),
							KIServiceImpl.getSessionId());
					JSONObject json_router_file_list = router.router_file_list(KIServiceImpl.getR_session(), path);
					try {
						if (json_router_file_list != null) {
							JSONArray result = json_router_file_list.getJSONArray("result");
							for (int i = 0; i < result.length(); i++) {
								JSONObject fileJson = result.getJSONObject(i);
								String name = fileJson.getString("name");
								// Child paths are this item's path joined to the entry name with a
								// slash.
								String newPath = path + "/" + name;
								int type = fileJson.getInt("type");
								KIFileItem child = null;
								if (type == 0) {
									child = new KIRemoteFileItem(newPath, false);
								} else if (type == 1) {
									child = new KIRemoteFileItem(newPath, true);
								}
								child.setParent(item);
								list.add(child);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public boolean isDir() {
		return isDir;
	}

	@Override
	public boolean exist() {
		return true;
	}

	@Override
	public void mkDirs() {
		RouterService router = new RouterServiceImpl(KIServiceImpl.getUserId(), KIServiceImpl.getSysId(),
				KIServiceImpl.getSessionId());
		// Runs on the calling thread and sends this item's own name along with its path.
		router.router_file_action(0, KIServiceImpl.getR_session(), path,
				0, this.getName(), 0);
		list.clear();
	}

	@Override
	public int delete(final String path) {
		// Nothing is sent unless all four session values are set; otherwise only the cache is
		// cleared.
		if (KIServiceImpl.getUserId() != null &&
				KIServiceImpl.getSysId() != null &&
				KIServiceImpl.getSessionId() != null &&
				KIServiceImpl.getR_session() != null) {
			// Submitted to the pool and not awaited, so 0 is returned before the router has acted.
			executorService.submit(new Runnable(){
				@Override
				public void run(){
					RouterService router = new RouterServiceImpl(KIServiceImpl.getUserId(), KIServiceImpl.getSysId(),
							KIServiceImpl.getSessionId());
					router.router_file_action(0, KIServiceImpl.getR_session(),
							path, 1, null, 0);
				}
			});
		}
		list.clear();
		return 0;
	}

	@Override
	public void open(final Context context) {
		String lyVision = KIServiceImpl.getLyVision();

		if (lyVision != null && !lyVision.equals("")) {
			// Dots are removed and the rest read as a number, so 1.3.2 gives 132 and is refused,
			// while 1.4.0 gives 140 and goes on.
			if(Integer.parseInt(lyVision.replace(".", ""))<133){

				Toast.makeText(context, "1.3.3以上版本支持", Toast.LENGTH_LONG).show();
			}else {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("loading...");//加载信息
				progressDialog.setCanceledOnTouchOutside(false);//设置点击进度对话框外的区域对话框不消失
				progressDialog.show();
					String ipVal = FileUtil.remoteIp;
					int portVal = FileUtil.remotePort;
					// Non-image files are not downloaded; the viewer gets this address with the
					// URL-encoded router path appended after ki=.
					String httpReq = "http://" + ipVal + ":" + portVal + "/ki=";
					String path2 = null;
					Log.i("file", "remotepath===>" + path);
					try {
						 path2 = URLEncoder.encode(path, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					final String url = httpReq + path2;
					final Intent it = new Intent(Intent.ACTION_VIEW);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					final FILE_TYPE f_type = Mime_type.get_file_type(path);
					if(f_type==FILE_TYPE.IMG_FILE) {
						// Bound to the main looper because the polling thread cannot touch the
						// dialog itself; messages with what 1 carry a percentage, shown while it
						// is under 100.
						final Handler handler = new Handler(context.getMainLooper()) {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
									case 1:
										String i = msg.obj.toString();
										if (Integer.valueOf(i) < 100 )
											progressDialog.setMessage("loading..."+i+"%");
										break;
									default:
										break;
								}
							}
						};
						openImage = true;
						// Images are downloaded into the cache directory first and opened from there,
						// each under its router folder, so "/usb/pic/a.jpg" maps to
						// cacheDir + "/usb/pic/a.jpg" and same-named files of two folders stay apart.
						final String tmpFolderPath = context.getExternalCacheDir().getAbsolutePath()
								+ path.substring(0, path.lastIndexOf("/"));
						new File(tmpFolderPath).mkdirs();
						File file_tmp = new File(tmpFolderPath+path.substring(path.lastIndexOf("/")));
						// An image already in the cache opens at once without a new download.
						if (file_tmp.exists()) {
							uri = Uri.fromFile(file_tmp);
							it.setDataAndType(uri, Mime_type.get_applicaton(f_type));
							context.startActivity(it);
							progressDialog.dismiss();
						} else {
							executorService.submit(new Thread() {
								@Override
								public void run() {
									// The first open builds a download task from a fresh remote
									// item into the cache folder; a task left from an earlier open
									// is restarted instead.
									if (task == null) {
										task = new KIFileTask(new KIRemoteFileItem(path), new KILocalFileItem(tmpFolderPath + "/"));
										KIFileTaskManager.addKIFileTask(task);
										System.out.println("task等于null" + task.getId());
									} else {
										task.start();
									}
									// Polls every 100 ms: a finished task opens the cached file
									// through ShareFileOpen, whose callback ends the loop and
									// clears task; a canceled task is restarted; anything else
									// posts its progress to the handler.
									while (openImage) {
										Log.i("file", "task.getProgress()>>" + task.getProgress());
										if (task.getStatus() == KIFileTask.KIFileTaskStatus.Finished) {
											ShareFileOpen sfo = new ShareFileOpen();
											sfo.setCb(new FileOpenCallBack() {
												@Override
												public void fileOpen() {
													File file_tmp = new File(tmpFolderPath + path.substring(path.lastIndexOf("/")));
													uri = Uri.fromFile(file_tmp);
													it.setDataAndType(uri, Mime_type.get_applicaton(f_type));
													context.startActivity(it);
													openImage = false;
													task = null;
												}
											});
											sfo.execFileOpen();
											progressDialog.dismiss();
										} else if (task.getStatus() == KIFileTask.KIFileTaskStatus.Canceled) {
											task.start();
										} else {
											Message message = handler.obtainMessage(1, String.valueOf(task.getProgress()));
											handler.sendMessage(message);
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					}else {
						uri = Uri.parse(url);
						it.setDataAndType(uri, Mime_type.get_applicaton(f_type));
						context.startActivity(it);
						progressDialog.dismiss();
					}

		}
		} else {
			Toast.makeText(context, "1.3.3以上版本支持", Toast.LENGTH_LONG).show();
		}
		// The dialog is still showing only when a download was started, as every other branch
		// dismisses it, so the back key can stop that download; returning false leaves the key's
		// usual handling in place.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK){
						System.out.println("远程点返回```");
						stopTask();
					}
					return false;
				}
			});
		}
	}

	@Override
	public KIFileTask copyTo(KIFileItem file) {
		// The task is registered with the manager and returned to the caller.
		KIFileTask task = new KIFileTask(this, file);
		KIFileTaskManager.addKIFileTask(task);
		return task;
	}

	@Override
	public void mkDirs(final String dirName) {
		if (KIServiceImpl.getUserId() != null &&
				KIServiceImpl.getSysId() != null &&
				KIServiceImpl.getSessionId() != null &&
				KIServiceImpl.getR_session() != null) {
			// Runs on its own thread and is joined, as listFiles does, so a listFiles that follows
			// shows the new folder.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					RouterService router = new RouterServiceImpl(KIServiceImpl.getUserId(), KIServiceImpl.getSysId(),
							KIServiceImpl.getSessionId());
					router.router_file_action(0, KIServiceImpl.getR_session(),
							path, 0, dirName, 0);

				}
			});
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		list.clear();
	}
	
	@Override
	public void setPreviewPic(ImageView imageView) {
		
	}

	@Override
	public boolean DirExist(String path) {
		return true;
	}

	@Override
	public List<String> getImages() {
		return null;
	}

	@Override
	public List<String> getBitMapPaths() {
		return null;
	}

	@Override
	public void openImagerview(KIFileItem file, CopyCallBackListener listener) {

		KIFileTask task = new KIFileTask(this, file);
		KIFileTaskManager.addKIFileTask(task);
		onFinishOf(task, listener);

	}
	/**
	 * Ends open's polling; pauses and dequeues the download when open has started one.
	 */
	public void stopTask(){
		// Cleared first so the polling loop ends on its next pass even when no task exists.
		openImage = false;
		if (task != null){
			task.pause();
			task.stop();
			KIFileTaskManager.removeQueue(task);
		}
	}
}
