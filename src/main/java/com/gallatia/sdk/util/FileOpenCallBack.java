/*
 * Single no-argument hook that ShareFileOpen.execFileOpen calls on its stored instance.
 */
package com.gallatia.sdk.util;

public interface FileOpenCallBack {
	void fileOpen();
}
