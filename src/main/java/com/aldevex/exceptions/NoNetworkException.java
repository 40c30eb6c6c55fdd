/*
 * IOException subclass for a missing network that carries a detail message.
 */
package com.aldevex.exceptions;

import java.io.IOException;

public class NoNetworkException extends IOException {
    public NoNetworkException(String detailMessage) {
        super(detailMessage);
    }
}
