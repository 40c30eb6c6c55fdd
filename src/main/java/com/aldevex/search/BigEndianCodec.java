/*
 * Reads and writes 2-, 3- and 4-byte integers in big-endian order, most significant byte first, at
 * an offset in a byte array; the length-prefixed streams use the 4-byte methods for their frame
 * headers.
 */
package com.aldevex.search;

public class BigEndianCodec {
	public static int readUnsignedShort(byte[] b, int offset) {
		int x1 = (b[offset + 0] & 0xFF) << 8;
		int x2 = (b[offset + 1] & 0xFF) << 0;
		return x1 | x2;
	}

	public static int readUnsignedMedium(byte[] b, int offset) {
		int x1 = (b[offset + 0] & 0xFF) << 16;
		int x2 = (b[offset + 1] & 0xFF) << 8;
		int x3 = (b[offset + 2] & 0xFF) << 0;
		return x1 | x2 | x3;
	}

	/**
	 * Unlike the unsigned readers, a first byte of 0x80 or more gives a negative int, e.g. bytes
	 * FF FF FF FE read as -2.
	 */
	public static int readInt(byte[] b, int offset) {
		int x1 = (b[offset + 0] & 0xFF) << 24;
		int x2 = (b[offset + 1] & 0xFF) << 16;
		int x3 = (b[offset + 2] & 0xFF) << 8;
		int x4 = (b[offset + 3] & 0xFF) << 0;
		return x1 | x2 | x3 | x4;
	}

	/**
	 * Only the low 16 bits are kept, so 0x12345 is written as 23 45; a 2-byte array is made only
	 * when buf is null, and offset must then be 0.
	 */
	public static byte[] writeUnsignedShort(int x, byte[] buf, int offset) {
		if (buf == null) buf = new byte[2];
		buf[offset + 0] = (byte) (x >>> 8);
		buf[offset + 1] = (byte) (x >>> 0);
		return buf;
	}

	public static byte[] writeUnsignedMedium(int x, byte[] buf, int offset) {
		if (buf == null) buf = new byte[3];
		buf[offset + 0] = (byte) (x >>> 16);
		buf[offset + 1] = (byte) (x >>> 8);
		buf[offset + 2] = (byte) (x >>> 0);
		return buf;
	}

	public static byte[] writeInt(int x, byte[] buf, int offset) {
		if (buf == null) buf = new byte[4];
		buf[offset + 0] = (byte) (x >>> 24);
		buf[offset + 1] = (byte) (x >>> 16);
		buf[offset + 2] = (byte) (x >>> 8);
		buf[offset + 3] = (byte) (x >>> 0);
		return buf;
	}
}
