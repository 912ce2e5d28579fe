package com.gallatia.base;

/**
 * A router bound to the cloud account, as listed by getDeviceListByUserId; state 1 is online.
 */
public class BindInfo {
	private String name;
	private String sysId;
	private int state;

	public BindInfo(String name, String sysId, int state) {
		this.name = name;
		this.sysId = sysId;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public String getSysId() {
		return sysId;
	}

	public int getState() {
		return state;
	}
}
