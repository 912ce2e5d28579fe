package com.gallatia.tcp.test;

/**
 * The test client's name for com.gallatia.remotefile2.MD5FileUtil.
 */
public class MD5FileUtil extends com.gallatia.remotefile2.MD5FileUtil {
}
