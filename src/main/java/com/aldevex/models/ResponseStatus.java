/*
 * Serializable result of a server call, carrying a status string, error and message texts, an
 * agent id and a flag for skipping automatic sign-in. Callers test hasErrorStatus and hasMessage,
 * then read the texts.
 */
package com.aldevex.models;

import android.text.TextUtils;

import java.io.Serializable;

public class ResponseStatus extends ResponseBase implements Serializable {

    /**
     * Fixed so that deserialization does not depend on a compiler-computed id.
     */
    private static final long serialVersionUID = -1004622707419022066L;

    private String error;

    private String agentId;
    private String errorTitle;
    private String message;
    private String status;
    private boolean skipAutoSignIn;
    private String successMessage;

    public String getAgentId() {
        return agentId;
    }

    /**
     * Reads the successMessage field, which setDialogMessage writes.
     */
    public String getDialogMessage() {
        return successMessage;
    }

    public String getError() {
        return error;
    }

    public String getErrorTitle() {
        // Falls back to a generic title when errorTitle is null or empty.
        return TextUtils.isEmpty(errorTitle) ? "We've spotted an error" : errorTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasErrorStatus() {
        // Case-insensitive match, so "ERROR" counts, and a null status gives false.
        return "error".equalsIgnoreCase(status);
    }

    public boolean hasMessage() {
        return !TextUtils.isEmpty(message);
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setDialogMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    public void setError(String e) {
        error = e;
    }

    public void setErrorTitle(String e) {
        this.errorTitle = e;
    }

    public void setMessage(String m) {
        message = m;
    }

    public void setSkipAutoSignIn(boolean skipAutoSignIn) {
        this.skipAutoSignIn = skipAutoSignIn;
    }

    public void setStatus(String s) {
        status = s;
    }

    public boolean shouldSkipAutoLogin() {
        return skipAutoSignIn;
    }
}
