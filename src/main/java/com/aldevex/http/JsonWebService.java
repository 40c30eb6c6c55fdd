/*
 * Specializes the generic web service so that a response body is read fully into memory and handed
 * on as a JSON tokener for subclasses to parse.
 */
package com.aldevex.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONTokener;

public abstract class JsonWebService<ParamType, ResultType> extends
        BaseWebService<ParamType, JSONTokener, Void, ResultType> {

    @Override
    protected JSONTokener readResponse(HttpURLConnection conn, InputStream in)
            throws IOException {
        JSONTokener responseReader = null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024 * 4];
        int bytesRead = 0;
        // Reading stops early once the task is cancelled, and either cancellation or a zero-length
        // body returns null instead of a tokener.
        while (!isTaskCancelled() && (bytesRead = in.read(bytes)) > 0)
            buf.write(bytes, 0, bytesRead);

        if (!isTaskCancelled() && buf.size() > 0) {
            // The body is decoded as UTF-8 and trimmed, and whitespace-only content raises an
            // IOException rather than being passed to the parser.
            String stringValue = new String(buf.toByteArray(), "UTF-8");
            stringValue = stringValue.trim();
            if (TextUtils.isEmpty(stringValue)) {
                throw new IOException(
                        "Web service did not return any JSON data");
            }

            responseReader = new JSONTokener(stringValue);
        }

        return responseReader;
    }
}
