/*
 * Holds one scan result as an immutable value; the constructor sets all five fields, and the SSID
 * is read through getName rather than a getter named after it.
 */
package com.gallatia.base;

/**
 * A Wi-Fi network found by the router's scan; getName returns its SSID.
 */
public class SsidInfo {
	private String ssid;
	private String bssid;
	private String channel;
	private String security;
	/**
	 * Signal strength is the only number; channel and security are kept as text.
	 */
	private int signal;

	public SsidInfo(String ssid, String bssid, String channel, String security,
			int signal) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.channel = channel;
		this.security = security;
		this.signal = signal;
	}

	public String getName() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public String getChannel() {
		return channel;
	}

	public String getSecurity() {
		return security;
	}
}
