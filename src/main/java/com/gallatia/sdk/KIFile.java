/*
 * Holds a file's type, name and path, or a remote/local path pair. exportContacts and addContacts
 * hand the context to the Contact instance and return its result unchanged.
 */
package com.gallatia.sdk;

import android.content.Context;

import com.gallatia.sdk.contact.Contact;
import com.gallatia.sdk.util.FILE_TYPE;

public class KIFile {
	
	FILE_TYPE fileType;
	String path;
	String remotepath;
	String localpath;
	String name;
	int contack=0;
	
	Contact contact=new Contact();
	
	public KIFile(){
		
	}
	public KIFile(String path){
		
		// A null or empty path becomes "/".
		if(path==null||path.equals("")){
			this.path="/";
		}else{
			this.path=path;
		}
	}
	
	/**
	 * Sets only the remote/local pair, so path stays null.
	 */
	public KIFile(String remote, String local){
		this.remotepath=remote;
		this.localpath=local;
	}
	
	
	public FILE_TYPE getFileType() {
		return fileType;
	}
	public void setFileType(FILE_TYPE fileType) {
		this.fileType = fileType;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
		public int exportContacts(Context context){
			
			return contact.readContact(context);
			
		}
		
		public int addContacts(Context context){
			return contact.addContact(context);
			
		}

}
