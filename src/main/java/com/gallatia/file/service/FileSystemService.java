/*
 * Declares path-based file operations: create, delete, copy and move, each for one path or a list,
 * plus size and progress queries.
 */
package com.gallatia.file.service;

import java.util.List;

import com.gallatia.sdk.KIFile;

public interface FileSystemService {
	
	public int mkdir(String src);
	
	public int mkdirs(String src);
	
	public int mkfile(String src);
	
	public int delete(String src);
	
	public int delete(List<String> srcList);

	public int copy(String src,String destPath);
	
	public int copy(List<String> srcList,String destPath);
	
	public int mv(String src ,String destPath);
	
	public int mv(List<String>srcList,String destPath);
	
	public List<KIFile> getFile(String src);
	
	public long getTotalSize(List<String> srcList);
	
	/**
	 * The progress getters take no argument, so they report on whatever operation the
	 * implementation is currently running.
	 */
	public long getCopyedSize();
	
	public String getCurrentDeleteFileName();
	
	public String getCurrentCopyFileName();
	
}
