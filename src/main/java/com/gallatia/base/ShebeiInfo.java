package com.gallatia.base;

/**
 * A device connected to the router; internet and storage are its access switches, 1 = on.
 */
public class ShebeiInfo {
	private String name;
	private String mac;
	private String ip;
	private String connectTime;
	private int internet;
	private int storage;

	public ShebeiInfo(String name, String mac, String ip, String connectTime,
			int internet, int storage) {
		this.name = name;
		this.mac = mac;
		this.ip = ip;
		this.connectTime = connectTime;
		this.internet = internet;
		this.storage = storage;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public String getIp() {
		return ip;
	}

	public int getInternet() {
		return internet;
	}

	public int getStorge() {
		return storage;
	}
}
