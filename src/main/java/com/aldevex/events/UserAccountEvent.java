/*
 * An event that reports the result of a login, logout or register action, with a separate success
 * flag.
 */
package com.aldevex.events;

public class UserAccountEvent {
    private UserAccountAction action;
    private UserAccountResult result;
    private boolean successful;

    /**
     * Leaves successful false, even when the result is SUCCESSFUL, so readers who need the flag
     * should use the three-argument constructor.
     */
    public UserAccountEvent(UserAccountAction action, UserAccountResult result) {
        this.action = action;
        this.result = result;
    }

    public UserAccountAction getAction() {
        return this.action;
    }

    public UserAccountResult getResult() {
        return this.result;
    }

    public boolean isSuccessful() {
        return this.successful;
    }

    public UserAccountEvent(UserAccountAction action, UserAccountResult result, boolean successful) {
        this.action = action;
        this.result = result;
        this.successful = successful;
    }

    /**
     * These values are stored as given; the class itself does not check whether the action and the
     * result fit together.
     */
    public enum UserAccountAction {
        LOGIN,
        LOGOUT,
        REGISTER
    }

    public enum UserAccountResult {
        SUCCESSFUL
    }
}
