package com.aldevex.search;

import java.io.IOException;

/**
 * Lets callers peek at the next frame's length before reading it.
 */
public interface LengthPrefixedReader {
	public int readLength() throws IOException;
	public int read(byte[] buf) throws IOException;
}
