/*
 * Exception for server-side failures, built from an error key alone or from an error key plus a
 * detail string.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class ServerException extends AldeVexException {

    public ServerException(String errorKey) {
        super(errorKey);
    }

    public ServerException(String errorKey, String detail) {
        super(errorKey, detail);
    }
}
