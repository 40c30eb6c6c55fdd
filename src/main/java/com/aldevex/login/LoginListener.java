package com.aldevex.login;

/**
 * Told how an MLS (re-)authentication goes: by fingerprint, security PIN or full login.
 */
public interface LoginListener {
    /**
     * Called when a fingerprint, PIN or full login attempt begins.
     */
    void onLoginStarted();

    void onLoginFailed();

    void onLoginFinished();
}
