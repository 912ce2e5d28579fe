/*
 * Holds one FileOpenCallBack; execFileOpen calls it, so setCb must come first.
 */
package com.gallatia.sdk.util;

public class ShareFileOpen {
	private FileOpenCallBack cb;
	public void fileOpen(){
		
	}
	
	public void setCb(FileOpenCallBack cb){
		this.cb = cb;
	}
	
	public void execFileOpen(){
		this.cb.fileOpen();
	}
}
