/*
 * Mutable holder for one file transfer's settings: the remote endpoint, paths and names on both
 * sides, checksums, sizes, positions, bytes moved and a transfer type. It does no checking or
 * computing; each getter returns exactly what was last stored. Fields are package-private, so
 * classes in com.gallatia.tcp.test can read and write them directly, bypassing the accessors.
 */
package com.gallatia.tcp.test;

public class KIFileConfig {
	/**
	 * Until set, strings are null and numbers zero, so an unset remotePort reads as 0.
	 */
	String remoteIp;
	int remotePort;
	
	/**
	 * Path, folder and name are stored separately for each side; nothing here keeps them
	 * consistent with each other.
	 */
	String remoteFilePath;
	String remoteFolderPath;
	String remoteFileName;
	String localFilePath;
	String localFolderPath;
	String localFileName;
	
	/**
	 * Local and remote values sit side by side; any comparison between them happens in the
	 * callers.
	 */
	String localFileMd5;
	String remoteFileMd5;
	long localTotalFileSize;
	long localStartOps;
	long remoteTotalFileSize;
	long remoteStartOps;
	
	long transferSize;
	/**
	 * An unset type is 0, equal to KIFileProtoDefine.FILE_TRANSFER_TYPE_DOWNLOAD, so a config
	 * never given a type matches the download value rather than FILE_TRANSFER_TYPE_UPLOAD (2).
	 */
	int type;
	
	public String getLocalFileMd5() {
		return localFileMd5;
	}
	public void setLocalFileMd5(String localFileMd5) {
		this.localFileMd5 = localFileMd5;
	}
	public String getRemoteFileMd5() {
		return remoteFileMd5;
	}
	public void setRemoteFileMd5(String remoteFileMd5) {
		this.remoteFileMd5 = remoteFileMd5;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getRemoteIp() {
		return remoteIp;
	}
	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}
	public int getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
	public String getLocalFolderPath() {
		return localFolderPath;
	}
	public void setLocalFolderPath(String localFolderPath) {
		this.localFolderPath = localFolderPath;
	}
	public String getLocalFileName() {
		return localFileName;
	}
	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}
	public long getLocalTotalFileSize() {
		return localTotalFileSize;
	}
	public void setLocalTotalFileSize(long localTotalFileSize) {
		this.localTotalFileSize = localTotalFileSize;
	}
	public long getLocalStartOps() {
		return localStartOps;
	}
	public void setLocalStartOps(long localStartOps) {
		this.localStartOps = localStartOps;
	}
	public String getRemoteFilePath() {
		return remoteFilePath;
	}
	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}
	public String getRemoteFolderPath() {
		return remoteFolderPath;
	}
	public void setRemoteFolderPath(String remoteFolderPath) {
		this.remoteFolderPath = remoteFolderPath;
	}
	public String getRemoteFileName() {
		return remoteFileName;
	}
	public void setRemoteFileName(String remoteFileName) {
		this.remoteFileName = remoteFileName;
	}
	public long getRemoteTotalFileSize() {
		return remoteTotalFileSize;
	}
	public void setRemoteTotalFileSize(long remoteTotalFileSize) {
		this.remoteTotalFileSize = remoteTotalFileSize;
	}
	public long getRemoteStartOps() {
		return remoteStartOps;
	}
	public void setRemoteStartOps(long remoteStartOps) {
		this.remoteStartOps = remoteStartOps;
	}

	public long getTransferSize() {
		return transferSize;
	}
	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}
	
	
}
