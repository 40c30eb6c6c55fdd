/*
 * Exception for a subscription problem that carries a message, an integer error code and an email
 * address, each returned unchanged by its getter.
 */
package com.aldevex.exceptions;

public class ExpiredSubscriptionException extends AldeVexException{

    /**
     * Codes callers may pass as errorCode; the constructor does not check the value against them.
     */
    public static final int NO_TRIAL = 0;
    public static final int TRIAL_EXPIRED = 1;
    public static final int SUBSCRIPTION_EXPIRED = 2;

    private int mErrorCode;
    private String mEmailAddress;

    public ExpiredSubscriptionException(String message, int errorCode, String emailAddress) {
        super(message);
        mErrorCode = errorCode;
        mEmailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
