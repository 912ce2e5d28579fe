package com.gallatia.remotefile2;

/**
 * Big-endian (network order) conversions between numbers and the bytes of a frame header.
 */
public class FormatTransfer {

	/**
	 * The low "bytes" bytes of value, most significant first: toHH(0x0102, 2) is {0x01, 0x02}.
	 */
	public static byte[] toHH(int value, int bytes) {
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			int shift = 8 * (bytes - 1 - i);
			b[i] = shift < 32 ? (byte) ((value >> shift) & 0xFF) : 0;
		}
		return b;
	}

	/**
	 * The int held by b, most significant byte first.
	 */
	public static int hBytesToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < b.length; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * The short held by the first two bytes of b, most significant first.
	 */
	public static short hBytesToShort(byte[] b) {
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}
}
