package com.aldevex.search;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads frames made of a 4-byte big-endian length and then that many bytes; readLength peeks
 * without consuming, so callers can size a buffer first and then call read.
 */
public class LengthPrefixedInputStream implements LengthPrefixedReader {
	private InputStream stream;
	private byte[] header = new byte[4];
	private int pendingLength = -1;

	public LengthPrefixedInputStream(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * Loops because one stream read may return fewer bytes than asked; false means the stream
	 * ended first.
	 */
	private boolean readFully(byte[] buf, int len) throws IOException {
		int pos = 0;
		while (pos < len) {
			int n = stream.read(buf, pos, len - pos);
			if (n == -1) {
				break;
			}
			pos += n;
		}
		return pos == len;
	}

	public int readLength() throws IOException {
		if (pendingLength != -1) return pendingLength;

		if (!readFully(header, 4)) throw new IOException("End of stream");
		pendingLength = BigEndianCodec.readInt(header, 0);
		return pendingLength;
	}

	public void close() throws IOException {
		stream.close();
	}

	public int read(byte[] buf) throws IOException {
		int len = readLength();
		if (!readFully(buf, len)) throw new IOException("End of stream");
		// Clearing the cache makes the next readLength decode a new header.
		pendingLength = -1;
		return len;
	}
}
