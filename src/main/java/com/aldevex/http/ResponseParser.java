/*
 * Contract for turning a raw response stream into a typed result, failing with I/O or domain
 * errors.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseParser<Output> {

    public Output parse(InputStream input) throws IOException,
            AldeVexException;
}
