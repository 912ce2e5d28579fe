/*
 * Declares path-based file operations (list, delete, move, mkdir, create, copy) that return int
 * statuses, plus getters for the current file, the copied size and a source list's total size.
 */
package com.gallatia.sdk.router;

import com.gallatia.sdk.KIFile;

import java.util.List;

public interface FileSystemService {

	List<KIFile> getFile(String path);

	int delete(String path);

	int delete(List<String> pathList);

	int mv(List<String> pathList, String dest_path);

	int mv(String path, String dest_path);

	int mkdir(String path);
	
	int mkdirs(String path);
	
	int mkfile(String path);

	int copy(List<String> pathList, String dest_path);

	int copy(String path, String dest_path);

	String getCurrentDeleteFileName();

	String getCurrentCopyFileName();

	long getCopyedSize();
	
	
	long getTotalSize(List<String> srcList);
}
