/*
 * Streams the file through the MD5 digest in 8 KB blocks, then writes each of the 16 digest bytes
 * as two hex digits, high nibble first.
 */
package com.gallatia.remotefile2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a file, as the file relay reports it: 32 lowercase hex digits.
 */
public class MD5FileUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 algorithm is rethrown as IOException, so callers handle a single
			// exception type.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		} finally {
			// Closing in finally releases the file even when a read fails partway.
			in.close();
		}
		byte[] digest = md.digest();
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// The mask drops the sign bits the shift brings in: byte 0xA5 (-91) shifted right by 4
			// gives -6, masked gives 10, so 'a', then 5 gives '5'.
			hex[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX[digest[i] & 0x0F];
		}
		return new String(hex);
	}
}
