package com.gallatia.sdk.router;

import android.util.Log;

import com.gallatia.sdk.KIFile;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.sdk.util.FTP;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.sdk.util.Result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Every int-returning operation reports 0 for success and -1 for failure; exceptions are printed
 * or logged and turned into -1 rather than thrown.
 */
public class FileSystemServiceImpl implements FileSystemService {

	/**
	 * Name of the entry most recently started by a copy overload; copy(String,String) sets it back
	 * to null when it returns, on success or failure.
	 */
	String currentCopyFileName = null;
	/**
	 * Set only while a single SMB entry or a local file is being deleted, and null otherwise.
	 */
	String currentDeleteFileName = null;
	/**
	 * Bytes copied since the last copy(String,String) call began; copy(List) goes through that
	 * method per item, so the count restarts for each item.
	 */
	private long copyed_size=0;

    private  void copyedSizeAppend(long size){
		copyed_size+=size;
	}

	@Override
	public long  getCopyedSize() {
		return copyed_size;
	}
	
	/**
	 * SMB-to-SMB copy done with a single copyTo call; the progress counter rises by
	 * srcfile.length() in one step, only after copyTo returns.
	 */
	private int copy(SmbFile srcfile, SmbFile destFile) {
		if (srcfile == null || destFile == null) {
			return -1;
		}
		
		if (srcfile.equals(destFile)) {
			return -1;
		}
		
		// An SmbException from this first probe is only printed; the next block calls exists()
		// again, and a second exception there returns -1.
		try {
			if (srcfile.exists() == false) return -1;
		} catch (SmbException e1) {
			e1.printStackTrace();
		}
		
		try {
			if (srcfile.exists() && srcfile.canRead()) {
				currentCopyFileName = srcfile.getName();
				srcfile.copyTo(destFile);
				copyedSizeAppend(srcfile.length());
			} else {
				return -1;
			}
		} catch (SmbException e) {
			e.printStackTrace();
			Log.i("smb", "copy 1e ->" + e.getMessage());
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Local-to-local copy where destFile is a folder: a file lands at dest/name, so
	 * copy("/a/b.txt") into "/c/" writes "/c/b.txt".
	 */
	private int copy(File srcfile, File destFile) {
		if (srcfile == null || destFile == null) {
			return -1;
		}
		
		if (srcfile.equals(destFile)) {
			return -1;
		}
		if (srcfile.exists() == false) return -1;
		if (srcfile.canRead() == false) {return -1;}
		// The destination must be a folder or absent; an existing regular file there is refused
		// rather than overwritten.
		if (destFile.exists() && destFile.isFile()) {return -1;}
		
		if (srcfile.isFile()) {
			if (destFile.exists() == false) {
				// The mkdirs result is not checked; if the folder still is missing,
				// FileOutputStream throws FileNotFoundException and the copy returns -1.
				destFile.mkdirs();
			}
			currentCopyFileName = srcfile.getName();
			try {
				FileInputStream inFs = new FileInputStream(srcfile);
				FileOutputStream outFs = new FileOutputStream(new File(destFile.getAbsolutePath()+"/" + srcfile.getName()));
				
				// Reads 1 KB at a time and counts each chunk, so the progress counter moves during
				// a large file, not only at its end.
				byte [] buf = new byte[1024];
				int n = 0;
				while ((n = inFs.read(buf)) != -1) {
					outFs.write(buf, 0, n);
					copyedSizeAppend(n);
				}
				inFs.close();

				outFs.close();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} else if (srcfile.isDirectory()) {
			File[] files = srcfile.listFiles();			
			for (File f : files) {
				// Children go into dest/srcName/, so the source directory is recreated under the
				// destination, one level per recursion; a child that fails fails the folder.
				if (copy(f, new File(destFile.getAbsoluteFile() + "/" + srcfile.getName() + "/")) != 0) return -1;
			}
		}
		
		// Pauses 100 ms after every successful file or folder, recursive calls included, so a
		// folder holding 10 files adds about 1.1 s.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * SMB-to-local copy with the same destination rule as the local overload: a remote file is
	 * written to dest/name, and a remote folder is rebuilt under dest/srcName/.
	 */
	private int copy(SmbFile srcfile, File destFile) {
		if (srcfile == null || destFile == null) return -1;
		
		try {
			if (!(srcfile.exists() && srcfile.canRead())) return -1;
		} catch (SmbException e) {
			e.printStackTrace();
			return -1;
		}
		
		if (destFile.exists() && destFile.isFile()) return -1;

		currentCopyFileName = srcfile.getName();
		BufferedInputStream input = null;
		BufferedOutputStream output = null;

		try {
			// The destination folder is created before the type check, so it exists for both the
			// file and the directory branch.
			if (destFile.exists() == false) {
				destFile.mkdirs();
			}
			if (srcfile.isFile()) {				
				input = new BufferedInputStream(new SmbFileInputStream(srcfile));
				output = new BufferedOutputStream(new FileOutputStream(new File(destFile.getAbsoluteFile()+"/" + srcfile.getName())));
				byte[] buffer = new byte[1024];				
				int len = 0;
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					copyedSizeAppend(len);
				}
			} else if (srcfile.isDirectory()) {
				SmbFile[] files = srcfile.listFiles();
				for (int i = 0; i < files.length; ++i) {
					String p = files[i].getPath();
					// A child directory's URL gets a trailing slash when it has none, the form
					// jcifs uses for directory URLs, before the new SmbFile is built for
					// recursion.
					if (files[i].isDirectory() && files[i].getPath().endsWith("/") == false) p = p + "/"; 
					if (copy(new SmbFile(p), new File(destFile.getAbsoluteFile()
							+ "/" + srcfile.getName() + "/")) != 0) return -1;
				}
			}
		} catch (SmbException e) {			
			e.printStackTrace();
			Log.i("smb", "copy 1e ->" + e.getMessage());
			return -1;
		} catch (MalformedURLException e) {			
			Log.i("smb", "copy 2e ->" + e.getMessage());
			e.printStackTrace();
			return -1;
		} catch (UnknownHostException e) {
			Log.i("smb", "copy 3e ->" + e.getMessage());
			e.printStackTrace();
			return -1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Output is flushed and closed before input; an IOException here makes the finally
			// block return -1, replacing a successful result from the try.
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Local-to-SMB copy: a file is written to destFolder/name on the share, and a folder's
	 * children are copied into destFolder/srcName/ on the share.
	 */
	private int copy(File srcfile, SmbFile destFile) {
		if (srcfile == null || destFile == null) return -1;	
		if (srcfile.exists() == false) return -1;
		if (srcfile.canRead() == false) return -1;
		try {
			if (destFile.exists() && destFile.isFile()) return -1;
		} catch (SmbException e1) {
			e1.printStackTrace();
			return -1;
		}
		
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		int len = 0;
		
		if (srcfile.isFile()) {
			try {
				// The remote folder is created only when a file is about to be written into it.
				if (destFile.exists() == false) {
					destFile.mkdirs();
				}
			} catch (SmbException e1) {
				e1.printStackTrace();
				return -1;
			}
			currentCopyFileName = srcfile.getName();
			try {
				input = new BufferedInputStream(new FileInputStream(srcfile));
				output = new BufferedOutputStream(new SmbFileOutputStream(new SmbFile(destFile.getPath() + "/" + srcfile.getName())));
				
				
				byte[] buffer = new byte[1024];
				
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0,  len);
					copyedSizeAppend(len);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (SmbException e) {
				e.printStackTrace();
				Log.i("smb", "copy e ->" + e.getMessage());
				return -1;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "copy 1e ->" + e.getMessage());
				return -1;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("smb", "copy 2e ->" + e.getMessage());
				return -1;
			} catch (IOException e) {				
				e.printStackTrace();
				return -1;
			} finally {
				// Closing the BufferedOutputStream pushes its last buffered bytes to the share, so
				// an error while closing still fails the copy.
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e) {					
					e.printStackTrace();
					return -1;
				} 
			}
		} else if (srcfile.isDirectory()) {
			File[] files = srcfile.listFiles();
			for (int i = 0; i < files.length; ++i) {
				String p = files[i].getPath();
				if (files[i].isDirectory() && (files[i].getPath().endsWith("/")) == false) p = p + "/";
				try {
					// Each child goes into dest/srcName/ on the share, and the first child that
					// fails ends the loop with -1.
					if (copy(new File(p), new SmbFile(destFile.getPath() + "/" + srcfile.getName()+"/")) != 0) return -1;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	// Paths that are neither local nor smb are fetched from the router's FTP server.
	private int copy(String srcfile, File destFile) {
		// Downloads one FTP path into the local folder; neither the progress counter nor
		// currentCopyFileName changes on this path.
		if (srcfile == null || destFile == null) return -1;
		
		try {
			// The FTP host comes from the system property gallatia.router.host or a fixed default,
			// and srcfile is used as the remote path on that server.
			ftp.download("ftp://" + System.getProperty("gallatia.router.host", "192.168.169.1") + ":8080/",srcfile, destFile.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Uploads a local file to an FTP path; an IOException leaves res null, which the return maps
	 * to -1, as does a Result that is not a success.
	 */
	private int copy(File srcfile , String destfile){
		Result res = null;
		
		try {
			res = ftp.uploading(srcfile, destfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return res != null && res.isSucceed() ? 0 : -1;
	}
	
	@Override
	public int copy(List<String> srcList, String destPath) {
		// Every item is attempted and any item's failure fails the list, whereas delete(List) and
		// mv(List) stop at the first failure.
		if (srcList == null || srcList.isEmpty() || destPath == null) return -1;
		int flag = 0;
		
		for (String p : srcList) {
			// A failed item only marks the overall result, so the later items are still tried.
			if (copy(p, destPath) != 0) flag = -1;			
		}
		
		return flag;
	}

	/**
	 * Picks the overload from the two path prefixes; for example, copy("/sdcard/a.jpg",
	 * "/mnt/usb") turns the target into "/mnt/usb/", goes to the local-to-local overload, and
	 * writes "/mnt/usb/a.jpg".
	 */
	@Override
	public int copy(String srcPath, String destPath) {
		copyed_size =0;

		if (srcPath == null || destPath == null) return -1;
		int tag = 0;
		
		// Adding the slash lets a file name be appended directly to the target and gives SMB
		// targets the directory form of their URL.
		if (destPath.endsWith("/") == false) destPath = destPath + "/"; 
		
		// For SMB on both sides the target is the folder plus the source's own name, because
		// copyTo writes to exactly the entry it is given, unlike the other overloads, which append
		// the name themselves.
		if (srcPath.startsWith("smb://") && destPath.startsWith("smb://")) {
			SmbFile sf = null;
			try {
				sf = new SmbFile(srcPath);
				tag = copy(sf, new SmbFile(destPath + sf.getName()));				
			} catch (MalformedURLException e) {				
				e.printStackTrace();
				tag = -1;		
			}
		} else if (srcPath.startsWith("/") && destPath.startsWith("/")) {			
			tag = copy(new File(srcPath), new File(destPath));	
		} else if (srcPath.startsWith("smb://") && destPath.startsWith("/")) {
			try {
				tag = copy(new SmbFile(srcPath), new File(destPath));
			} catch (MalformedURLException e) {				
				e.printStackTrace();
				tag = -1;				
			}
			
		} else if (srcPath.startsWith("/") && destPath.startsWith("smb://")) {
			try {
				tag = copy(new File(srcPath), new SmbFile(destPath));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				tag = -1;				
			}
		}else if (!srcPath.startsWith("/") && !srcPath.startsWith("smb://") && destPath.startsWith("/")) {
			tag = copy(srcPath, new File(destPath));
		}
		else if (srcPath.startsWith("/") &&  !destPath.startsWith("/")&&!destPath.startsWith("smb://")) {

			tag = copy(new File(srcPath), destPath);
		}


		// Cleared after every copy, whichever branch ran and whatever it returned.
		currentCopyFileName = null;

		return tag;
	}

	/**
	 * An SMB URL is removed with one delete call, a local directory is emptied recursively first,
	 * and a path with neither prefix returns -1.
	 */
	@Override
	public int delete(String path) {
		if (path == null) return -1;
		
		int result = -1;
		
		if (path.startsWith("smb://")) {
			try {
				SmbFile sm = new SmbFile(path);
				currentDeleteFileName = sm.getName();
				sm.delete();				
				currentDeleteFileName = null;
				result = 0;
			} catch (SmbException e) {
				Log.i("smb", "delete 1e -> "+ e.getMessage());
				e.printStackTrace();				
				return -1;
			} catch (MalformedURLException e) {				
				e.printStackTrace();
				Log.i("smb", "delete 2e -> "+ e.getMessage());
				return -1;
			}
		} else if (path.startsWith("/")) {
			File fe = new File(path);
			// File.delete cannot remove a non-empty directory, so children are removed first; a
			// child left behind also leaves the directory, which then fails the delete.
			if (fe.isDirectory()) {
				for (File f : fe.listFiles()) {
					// Each child's result is ignored here; a child that stays behind makes
					// fe.delete() fail below, so the folder reports -1.
					delete(f.getPath());
				}
				if (fe.delete()) result = 0;
			} else if (fe.isFile()) {
				currentDeleteFileName = fe.getName();
				if (fe.delete()) result = 0;
			}
		}
		
		// Reset on every exit that reaches this line, including a local delete that failed.
		currentDeleteFileName = null;
				
		return result;
	}

	/**
	 * Stops at the first failure and returns its code; items deleted before it stay deleted, and
	 * an empty list returns 0.
	 */
	@Override
	public int delete(List<String> list) {
		int flag = 0;
		for (String s : list) {
			flag = delete(s);
			if (flag != 0) return flag;			
		}			
			
		return flag;
	}

	/**
	 * Moves by copying and then deleting the source; if the copy fails, the source is left
	 * untouched and the copy's -1 is returned.
	 */
	@Override
	public int mv(String srcPath, String destPath) {		
		 int flag = 0;
		 flag = copy(srcPath, destPath);
		 
		 if (flag == 0) {
			 flag = delete(srcPath);
			 if (flag != 0) return flag;
		 }
		 
		 return flag;
	}

	/**
	 * Stops at the first item that fails to move; items moved before it stay at the destination.
	 */
	@Override
	public int mv(List<String> srcList, String destPath) {
		if (srcList == null || destPath == null || srcList.isEmpty()) return -1;
		int flag = 0;
		for (String s : srcList) {
			flag = mv(s, destPath);
			if (flag != 0) return flag;
		}
		
		return flag;
	}

	/**
	 * Succeeds when the path already exists, whether it is a file or a folder; an exception leaves
	 * the result at -1.
	 */
	@Override
	public int mkdir(String path) {
		if (path == null) return -1;
		
		int result = -1;
		
		if (isSmbPath(path)) {
			try {
				SmbFile smbfile = new SmbFile(path);				
				if (smbfile.exists()) {
					result = 0;
				} else {
					// An absent entry is never writable: the server itself refuses a folder where
					// it may not write (SmbException, -1).
					smbfile.mkdir();
					result = 0;
				}				
			} catch (MalformedURLException e) {
				e.printStackTrace();				
			} catch (SmbException e) {
				e.printStackTrace();
			}
		} else {
			File f = new File(path);
			// An absent entry is neither writable nor executable, so its folder is asked.
			File parent = f.getAbsoluteFile().getParentFile();
			// A path that already exists, of any type, counts as success without any change.
			if (f.exists()) {
				result = 0;
			} else if (parent.canWrite() || parent.canExecute()) {
				if (f.mkdir()) {
					result = 0;
				}
			}
		}
		
		return result;
	}

	/**
	 * Unlike mkdir, a path that already exists returns -1 here, and 0 means the folders were
	 * created by this call.
	 */
	@Override
	public int mkdirs(String path) {
		if (path == null) return -1;
		
		int result = -1;
		
		if (isSmbPath(path)) {
			try {
				SmbFile smbfile = new SmbFile(path);
				if (smbfile.exists() == false) {
					smbfile.mkdirs();
					result = 0;
				}				
			} catch (MalformedURLException e) {
				e.printStackTrace();				
			} catch (SmbException e) {
				e.printStackTrace();
			}
		} else {
			File f = new File(path);
			if (f.exists() == false) {
				if (f.mkdirs()) {
					result = 0;
				}
			}
		}
		
		return result;
	}

	@Override
	public int mkfile(String path) {
		return 0;
	}

	public boolean isSmbPath(String path) {
		if (path == null) return false;
		
		if (path.startsWith("smb://")) return true;
		else return false;
	}
	
	/**
	 * Returns an empty list when the path is not an SMB URL or not a readable existing folder, and
	 * null on a null path or when jcifs throws.
	 */
	private List<KIFile> get_smb_file(String path) {
		if (path == null) return null;
		
		SmbFile smbfile = null;
		SmbFile[] files = null;
		List<KIFile> list = new ArrayList<KIFile>();
		
		if (isSmbPath(path)) {
			try{
				smbfile = new SmbFile(path);
				if (smbfile.exists() && smbfile.canRead() && smbfile.isDirectory()) {
						files = smbfile.listFiles();					
						KIFile kifile = null;
						for (SmbFile f : files) {
							kifile = new KIFile();			
							kifile.setName(f.getName());
							kifile.setPath(f.getPath());
							// Entries that are neither a directory nor a file are still added, but
							// with no file type set.
							if (f.isDirectory()) kifile.setFileType(FILE_TYPE.DIR);
							else if (f.isFile()) kifile.setFileType(Mime_type.get_file_type(f.getPath()));
							list.add(kifile);						
						}				
				}			
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "get_smb_file 1e -> "+ e.getMessage());
				return null;
			} catch (SmbException e) {
				e.printStackTrace();
				Log.i("smb", " get_smb_file 2e -> " + e.getMessage());
				return null;
			}
		}
		
		return list;
	}
	
	/**
	 * Lists one level of a local folder, with no recursion; a path that is not a readable
	 * directory gives an empty list.
	 */
	private List<KIFile> get_local_file(String path) {
		if (path == null) return null;
		
		
		List<KIFile> list = new ArrayList<KIFile>();
		File file = new File(path);
		if (file.exists() && file.canRead() && file.isDirectory()) {
			for (File f : file.listFiles()) {
				KIFile kifile = new KIFile();				
				kifile.setName(f.getName());
				kifile.setPath(f.getPath());
				if (f.isDirectory()) {
					kifile.setFileType(FILE_TYPE.DIR);					
				} else if (f.isFile()) {
					kifile.setFileType(Mime_type.get_file_type(f.getPath()));
				}
				
				list.add(kifile);
			}
		}
		
		return list;
	}
	
	/**
	 * The SMB or local lister replaces the initial list, so a failed SMB listing returns null
	 * rather than an empty list.
	 */
	@Override
	public List<KIFile> getFile(String path) {
		if (path == null) return null;
		
		List<KIFile> list = new ArrayList<KIFile>();
		
		if (isSmbPath(path)) list = get_smb_file(path);
		else list = get_local_file(path);
		
		return list;
	}
	
	/**
	 * Sums file lengths recursively; a missing path gives 0, and an SMB error ends the walk with
	 * the sum so far.
	 */
	public long getFileSize(String path) {
		long size = 0;
		if (this.isSmbPath(path)) {			
			try {
				SmbFile smbFile = new SmbFile(path);
				if (smbFile.exists()) {
					if (smbFile.isFile()) {
						size = smbFile.length();
					} else if (smbFile.isDirectory()) {
						for (SmbFile f : smbFile.listFiles()) {
							size += getFileSize(f.getPath());
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "getFileSize 1e -> "+ e.getMessage());				
			} catch (SmbException e) {				
				e.printStackTrace();
				Log.i("smb", "getFileSize 2e -> " + e.getMessage());
			}			
		} else {
			File file = new File(path);
			if (file.exists()) {
				if (file.isFile()) {
					size += file.length();
				} else if (file.isDirectory()) {
					for (File f : file.listFiles()) {
						size += getFileSize(f.getPath());
					}
				}
			}
		}
		
		// Pauses 50 ms on every call, recursive calls included, so a folder with 3 files waits
		// about 200 ms in all.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return size;
	}
	
	
	/**
	 * Adds up getFileSize for each path, so each folder in the list pays that method's recursive
	 * walk and pauses.
	 */
	@Override
	public long getTotalSize(List<String> list) {
		long total =0;
		
		for (String p : list) {
			total += getFileSize(p);			
		}
		
		return total;
	}

	private void copySize() {		
		
	}
	/**
	 * Null when no copy is running, because copy(String,String) clears it on exit.
	 */
	@Override
	public String getCurrentCopyFileName() {
		return currentCopyFileName;
	}

	/**
	 * Null between deletes; local directories do not set it themselves, only the files inside
	 * them.
	 */
	@Override
	public String getCurrentDeleteFileName() {
		return currentDeleteFileName;
	}

	/** The router's FTP server, as the download address above names it; anonymous. */
	private FTP ftp = new FTP(System.getProperty("gallatia.router.host", "192.168.169.1"), 8080, null, null);
}
