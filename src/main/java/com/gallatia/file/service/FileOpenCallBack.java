/*
 * Callback with one method, fired when a file is to be opened.
 */
package com.gallatia.file.service;

public interface FileOpenCallBack {
	public void fileOpen();
}
