package com.aldevex.search;

import java.io.IOException;

/**
 * Writes whole buffers or slices as frames; the stream implementation adds each length prefix.
 */
public interface LengthPrefixedWriter {
	public void write(byte[] buf) throws IOException;
	public void write(byte[] buf, int offset, int len) throws IOException;
	public void close() throws IOException;
}
