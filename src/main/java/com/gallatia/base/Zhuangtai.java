package com.gallatia.base;

/**
 * A disk of the router: its device name, sizes in bytes and file system.
 */
public class Zhuangtai {
	private String dev;
	private long total;
	private long free;
	private long used;
	private String filesystem;

	public Zhuangtai(String dev, long total, long free, long used,
			String filesystem) {
		this.dev = dev;
		this.total = total;
		this.free = free;
		this.used = used;
		this.filesystem = filesystem;
	}

	public String getDev() {
		return dev;
	}

	public long getTotal() {
		return total;
	}

	public long getFree() {
		return free;
	}

	public long getUsed() {
		return used;
	}
}
