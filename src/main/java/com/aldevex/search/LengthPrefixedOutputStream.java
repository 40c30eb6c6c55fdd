package com.aldevex.search;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each buffer as a 4-byte big-endian length and then its bytes, the framing
 * LengthPrefixedInputStream reads back; nothing is flushed here.
 */
public class LengthPrefixedOutputStream implements LengthPrefixedWriter {
	private OutputStream stream;
	private byte[] header = new byte[4];

	public LengthPrefixedOutputStream(OutputStream stream) {
		this.stream = stream;
	}

	public void close() throws IOException {
		stream.close();
	}

	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	/**
	 * A 3-byte payload goes out as 00 00 00 03 and then its bytes.
	 */
	public void write(byte[] buf, int offset, int len) throws IOException {
		BigEndianCodec.writeInt(len, header, 0);
		stream.write(header, 0, 4);
		stream.write(buf, offset, len);
	}
}
