package com.gallatia.base;

/**
 * A pushed message as kept in the message table: id, text, picture URL and time.
 */
public class MessageInfo {
	private int msgId;
	private String msgContents;
	private String fileUrl;
	private String addTime;

	public MessageInfo(int msgId, String msgContents, String fileUrl, String addTime) {
		this.msgId = msgId;
		this.msgContents = msgContents;
		this.fileUrl = fileUrl;
		this.addTime = addTime;
	}

	public int getMsgId() {
		return msgId;
	}

	public String getMsgContents() {
		return msgContents;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getAddTime() {
		return addTime;
	}
}
