/*
 * Forwards execFileOpen to a FileOpenCallBack set through setCb. setCb must be called first,
 * because cb starts null.
 */
package com.gallatia.file.service;

public class ShareFileOpen {
	private FileOpenCallBack cb;
	
	public void setCb(FileOpenCallBack cb){
		this.cb = cb;
	}
	
	public void execFileOpen(){
		cb.fileOpen();
	}
	public void fileOpen(){
		
	};
}
