package com.gallatia.router.pojo;

import java.net.InetAddress;

/**
 * A router found by discovery (isBind, type, model, name, addr) or listed as bound to the cloud
 * account (sysId, online).
 */
public class Device {
	private int isBind;
	private String type;
	private String model;
	private String name;
	private InetAddress addr;
	private String sysId;
	private boolean online;

	public Device() {
	}

	public int getIsBind() {
		return isBind;
	}

	public void setIsBind(int isBind) {
		this.isBind = isBind;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InetAddress getAddr() {
		return addr;
	}

	public void setAddr(InetAddress addr) {
		this.addr = addr;
	}

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
