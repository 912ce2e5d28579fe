/*
 * Backs up a local folder tree to an SMB share with jcifs and reports progress through getters
 * that another thread can poll. The constructor parses the last backup time with sdf; a null or
 * empty string gives 0, meaning no earlier backup. backUp calls prepareBackUp, which checks both
 * folders, refreshes the counts and fills increaseBackupFiles with the local files whose path on
 * the share does not exist yet. backUp then copies each listed file through
 * FileSystemServiceImpl.copy and updates status, increase and remoteBackUpCount after each one.
 */
package com.gallatia.sdk;

import com.gallatia.sdk.router.FileSystemServiceImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class KIBackup {
	String srcFolder="";
	String destFolder ="smb://";
	File  srcFolderFile=null;
	SmbFile destFolderFile=null;
	int localBackUpCount=0;
	int remoteBackUpCount=0;
	int increase=0;
	BackUpStatus status=BackUpStatus.Nothing;
	List <File> increaseBackupFiles=new ArrayList<File>();
	/**
	 * The same pattern parses lastBackUpStr and formats getBackUpLastDate, so a string this class
	 * returns can be passed back to the constructor.
	 */
	SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	FileSystemServiceImpl fileSystemServiceImpl=new FileSystemServiceImpl();
	/**
	 * LessThan counts files modified before the date, and MoreThan counts files modified at or
	 * after it. With date 0, MoreThan counts every file.
	 */
	enum CalcType{
		LessThan,
		MoreThan
	}
public enum BackUpStatus{
	Nothing,
	Prepare,
	Running,
	Finished,
	Error
		
	}
/**
 * Milliseconds since the epoch. 0 means no backup has been made, and prepareBackUp then treats
 * every local file as new.
 */
long lastBakupDate=0;
public KIBackup(String srcFolder, String destFolder,String lastBackUpStr) {
	super();
	this.srcFolder = srcFolder;
	this.destFolder = destFolder;
	if (lastBackUpStr==null || lastBackUpStr.equals("")){
		lastBakupDate=0;	
	}else{
		lastBakupDate=transferStingToDate(lastBackUpStr).getTime();
	}
}
public BackUpStatus backUpStatus(){
	return status;
}
/**
 * Walks folder recursively and collects files modified at or after date. For example, with date
 * 1000, a file whose lastModified is 1000 is included.
 */
List<File> getIncreaseBackupFiles(File folder,long date){
	List<File> file_list= new ArrayList<File>();
	File []files = folder.listFiles();
    for(File f : files) {  		
        if(f.isFile()) {  
        	if (f.lastModified() >= date){
        		file_list.add(f);
        	}
        }   
     	if (f.isDirectory()) {  
			List<File> tmp=getIncreaseBackupFiles(f,date);
				for (int i=0;i<tmp.size();i++){
					file_list.add(tmp.get(i));
				}
     	}
      }
	return file_list;
}
int getFileCount(File folder,long date,CalcType calcType){
	int count=0;
	File []files = folder.listFiles();
    for(File f : files) {  		
        if(f.isFile()) {  
        	if (calcType==CalcType.LessThan){
        		if (f.lastModified() < date){
        			count=count+1;
        		}
        	}else if (calcType==CalcType.MoreThan){
        		if (f.lastModified() >= date){
        			count=count+1;
        		}
        	}       	
        }   
     	if (f.isDirectory()) {  
     		count=count+getFileCount(f,date,calcType);
     	}
      }
	return count;	
}
/**
 * A null or missing folder gives 0. A path that is a file counts as 1, whatever its date. An
 * SmbException while listing resets this level's count to 0.
 */
int getSMBFileCount(SmbFile folder,long date,CalcType calcType){
	int count=0;
	if (folder==null){
		return count;
	}
	
	try {
		if (!folder.exists()) { return count; }
		if (folder.isFile()) { return 1; }
	} catch (SmbException e1) {
		e1.printStackTrace();
		return count;
	}
	try {
		SmbFile[] files = folder.listFiles();
	    for(SmbFile f : files) {  		
	        if(f.isFile()) {  
	        	if (calcType==CalcType.LessThan){
	        		if (f.lastModified() < date){
	        			count=count+1;
	        		}
	        	}else if (calcType==CalcType.MoreThan){
	        		if (f.lastModified() >= date){
	        			count=count+1;
	        		}
	        	}       	
	        }   
	     	if (f.isDirectory()) {  
	     		count=count + getSMBFileCount(f, date, calcType);
	     	}
	      }
	} catch (SmbException e) {
		e.printStackTrace();
		count=0;
	}

	return count;	
}
private List<File> getDiffFiles(File localFile, SmbFile smbFile) {
	List<File> listFile = new ArrayList<File>();

	if (localFile.isDirectory()) {
		File[] listMyFiles = localFile.listFiles();

		for (File iteFile : listMyFiles) {
			List<File> files = getDiffFiles(iteFile, smbFile);

			for (File file : files) {
				listFile.add(file);
			}
		}
	} else if (localFile.isFile()) {
		String cPath = localFile.getAbsolutePath();
		String smbCpath = destFolder + "/"
				+ cPath.substring(srcFolderFile.getAbsolutePath().length());
		SmbFile f;
		try {
			f = new SmbFile((smbCpath));
			if (!f.exists()) {
				listFile.add(localFile);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			// Not known to be on the share, so it is copied.
			e.printStackTrace();
			listFile.add(localFile);
		}
	}

	return listFile;

}

private List<String> getFileName(File file) {
	List<String> list = new ArrayList<String>();

	if (file.isDirectory()) {
		File[] fileNames = file.listFiles();

		for (File f : fileNames) {
			if (f.isDirectory()) {
				getFileName(f);

			} else {
				String path = f.getAbsolutePath();
				String fileName = path
						.substring(f.getAbsolutePath().lastIndexOf("/") + 1);

				list.add(fileName);
			}
		}
		return list;
	} else {
		return list;
	}

}

/**
 * Status becomes Prepare first. A missing source, an empty destination or a malformed URL returns
 * false and sets Error.
 */
public boolean prepareBackUp(){
	status=BackUpStatus.Prepare;
	if (srcFolder==null || !new File(srcFolder).exists()){
		status=BackUpStatus.Error;
		return false;
	}else{
		srcFolderFile=new File(srcFolder);
	}
	if (destFolder ==null|| destFolder.equals("")){
		status=BackUpStatus.Error;
		return false;
	}else{
		try {
			destFolderFile=new SmbFile(destFolder);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			status=BackUpStatus.Error;
			return false;
		}
	}
	// Counts every file of the source folder.
	getLocalBackUpCount();
	
	// With an earlier backup, the share is counted and getIncrease lists the local files changed
	// since that time. Otherwise every local file counts as new.
	if (lastBakupDate>0){
		remoteBackUpCount=getSMBFileCount(destFolderFile, 0, CalcType.MoreThan);
		getIncrease();
	}else{
		increase = localBackUpCount;
		remoteBackUpCount = 0;
	}
	
	// The list is rebuilt from the existence check whatever the date branch found, so backUp
	// copies exactly the files with no counterpart on the share.
	increaseBackupFiles.clear();
	List<File> tmp=getDiffFiles(srcFolderFile, destFolderFile);
	for(File f:tmp){
		increaseBackupFiles.add(f);
	}
	return true;
}

public void backUp(){
	// With nothing to copy, status still ends as Finished; a failed preparation leaves Error.
	if (prepareBackUp() && increaseBackupFiles.size()>0){
	status=BackUpStatus.Running;
	lastBakupDate=System.currentTimeMillis();
	 // each copied file is removed from the list, so always take the first one
	 while (increaseBackupFiles.size()>0){
		 
			File f= increaseBackupFiles.get(0); 
			String localFilePath=f.getAbsolutePath();
			String remoteFilePath=destFolder + "/"+ localFilePath.substring(srcFolderFile.getAbsolutePath().length(),localFilePath.lastIndexOf("/"));
			fileSystemServiceImpl.copy(localFilePath, remoteFilePath);
			// Counters move only when the file leaves the list: increase falls to the number of
			// files left and remoteBackUpCount grows by one.
			if (increaseBackupFiles.remove(f)){
				increase=increaseBackupFiles.size();
				remoteBackUpCount++;	
			}
			
		
		try {
			// Pauses 100 ms between files.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	 }
	}
	 // An Error set earlier is kept; any other status ends as Finished.
	 if (status!=BackUpStatus.Error) status=BackUpStatus.Finished;
	 System.out.println("back up finish");
	
}


public String getSrcFolder() {
	return srcFolder;
}
public void setSrcFolder(String srcFolder) {
	this.srcFolder = srcFolder;
}
public String getDestFolder() {
	return destFolder;
}
public void setDestFolder(String destFolder) {
	this.destFolder = destFolder;
}
/**
 * Recounts the whole source tree unless a copy is running. An empty srcFolder returns the cached
 * value unchanged.
 */
public int getLocalBackUpCount(){
	if (srcFolder==null || srcFolder.equals("")){
		return localBackUpCount;
	}
	if (status!=BackUpStatus.Running && new File(srcFolder).exists()){
		localBackUpCount=getFileCount(new File(srcFolder), 0, CalcType.MoreThan);
	}
	return localBackUpCount;
}
public int getRemoteBackUpCount(){
	if (remoteBackUpCount==0){
		if (destFolder==null || destFolder.equals("") || !destFolder.startsWith("smb://")){
			return remoteBackUpCount;
		}
		try {
			if(new SmbFile(destFolder).exists()){
				remoteBackUpCount=getSMBFileCount(new SmbFile(destFolder), 0, CalcType.MoreThan);
			}else{
				remoteBackUpCount=0;
			}
		} catch (SmbException e) {
			e.printStackTrace();
			status=BackUpStatus.Error;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			status=BackUpStatus.Error;
			}
	}

	return remoteBackUpCount;
}
/**
 * Recomputes only when no copy is running and increase is 0. It replaces the list object rather
 * than refilling it.
 */
public synchronized int getIncrease() {
	if (status!=BackUpStatus.Running && increase==0  && new File(srcFolder).exists()){
		increaseBackupFiles.clear();
		increaseBackupFiles=getIncreaseBackupFiles(new File(srcFolder), lastBakupDate);
		increase = increaseBackupFiles.size();
	}
	return increase;
}
public int getRemainCount() {
	return increaseBackupFiles.size();
}
public String getBackUpLastDate(){
	return transferLongToDate(lastBakupDate);
}
private String transferLongToDate(Long millSec) {
	return sdf.format(new Date(millSec));
}
private java.util.Date transferStingToDate(String dateStr) {
	java.util.Date date = null;
	try {
		date = sdf.parse(dateStr);
	} catch (ParseException e) {
		e.printStackTrace();
	}
	return date;
}


}
