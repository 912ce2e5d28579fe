package com.gallatia.sdk.util;

/**
 * The outcome of an FTP transfer.
 */
public class Result {
	private final boolean succeed;

	public Result(boolean succeed) {
		this.succeed = succeed;
	}

	public boolean isSucceed() {
		return succeed;
	}
}
