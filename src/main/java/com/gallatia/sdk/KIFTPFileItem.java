/*
 * Wraps an FTP path as a KIFileItem, built on Apache Commons Net FTPClient. The two connecting
 * constructors open and log in a root item, and each child made by listFiles reuses its parent's
 * client. Listing blocks the caller until a worker thread finishes. Directory creation and deletes
 * are queued on a shared pool and return at once, and copies become KIFileTasks run through
 * KIFileTaskManager.
 */
package com.gallatia.sdk;

import android.content.Context;
import android.widget.ImageView;

import com.gallatia.sdk.fileTask.CopyCallBackListener;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP-backed item; an item reports itself as a directory unless its listing showed a file. Items
 * sharing a client take turns on it, as its one control connection carries one command at a time.
 */
public class KIFTPFileItem extends KIFileItem {
	FTPClient ftpClient = new FTPClient();
	boolean isDir = true;
	/**
	 * Static, so one five-thread pool serves every FTP item. mkDirs and delete return before the
	 * server has acted.
	 */
	private static ExecutorService executorService = Executors
			.newFixedThreadPool(5);

	/**
	 * Static and shared: each listing that runs clears it and refills it with the raw entries of
	 * the latest listed folder, whichever item listed it.
	 */
	public static List<FTPFile> ftpFile = new ArrayList<FTPFile>();

	/**
	 * Connection and login failures are printed rather than thrown, so the item is built even when
	 * the server is unreachable.
	 */
	public KIFTPFileItem(String hostname, int port, String username,
			String password) {
		try {
			ftpClient.connect(hostname, port);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// A refused connection or login leaves the client disconnected.
			if (!ftpClient.login(username, password)) {
				ftpClient.disconnect();
				System.err.println("FTP server refused connection.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public KIFTPFileItem(String uri, String path, String username,
			String password) {
		if (path != null) {
			this.path = path;
			if (this.path == null) {
				this.path = "/";
			}

			try {
				// Without a port, connect uses FTP's default port 21.
				ftpClient.connect(uri);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (username != null && password != null) {
					ftpClient.login(username, password);
				} else {
					// Missing credentials fall back to an anonymous login.
					ftpClient.login("anonymous", "anonymous");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Checks the reply to the last command sent, here the login. If that reply is not a
			// positive completion, the client is disconnected.
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				System.err.println("FTP server refused connection.");
			} else {

				ftpClient.setControlEncoding("UTF8");
			}

		}
	}

	/**
	 * Child item: it shares the parent's client and stays a directory until listFiles sets isDir
	 * from the listing entry.
	 */
	public KIFTPFileItem(FTPClient ftpClient, String path, KIFileItem parent) {

		this.ftpClient = ftpClient;
		this.path = path;
		this.parent = parent;
	}

	@Override
	public List<KIFileItem> listFiles() {

		// A non-empty list is returned as cached. listFiles(false) clears the cache to force a new
		// listing.
		if (list.isEmpty()) {

			final KIFileItem item = this;
			final String path = this.path;
			list.clear();
			ftpFile.clear();

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					FTPFile[] files;
					try {
						synchronized (ftpClient) {
							files = ftpClient.listFiles(path);
						}

						for (FTPFile f : files) {
							KIFTPFileItem fi = new KIFTPFileItem(ftpClient,
									path + "/" + f.getName(), item);
							fi.isDir = f.isDirectory();
							list.add(fi);
							ftpFile.add(f);

						}
					} catch (IOException e) {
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
		boolean result = false;
		try {
			synchronized (ftpClient) {
				// Reports whether the client could change its working directory to path. The
				// client stays in that directory afterwards.
				result = ftpClient.changeWorkingDirectory(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	@Override
	public void open(Context context) {

	}

	@Override
	public boolean DirExist(String path) {

		boolean result = false;
		try {
			synchronized (ftpClient) {
				result = ftpClient.changeWorkingDirectory(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public KIFileTask copyTo(KIFileItem file) {
		KIFileTask task = new KIFileTask(this, file);
		KIFileTaskManager.addKIFileTask(task);
		return task;

	}

	@Override
	public void mkDirs() {

		final String mkPath = path;

		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (ftpClient) {
						ftpClient.makeDirectory(mkPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public void mkDirs(final String dirName) {

		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (ftpClient) {
						// dirName is sent unchanged, so a relative name is resolved against the
						// client's current working directory.
						ftpClient.makeDirectory(dirName);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public int delete(final String path) {

		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {

					synchronized (ftpClient) {
						ftpClient.dele(path);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		// The cache is cleared and 0 returned before the queued delete has run.
		list.clear();
		return 0;

	}

	@Override
	public void openImagerview(KIFileItem tofile,
			CopyCallBackListener copyCallBackListener) {

		KIFileTask task = new KIFileTask(this, tofile);
		KIFileTaskManager.addKIFileTask(task);
		// onFinish fires once the task is complete.
		onFinishOf(task, copyCallBackListener);
	}

	@Override
	public void setPreviewPic(ImageView imageView) {

	}

	@Override
	public List<String> getImages() {
		return null;
	}

	@Override
	public List<String> getBitMapPaths() {
		return null;
	}
}
