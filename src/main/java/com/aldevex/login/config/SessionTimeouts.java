package com.aldevex.login.config;

import java.util.concurrent.TimeUnit;

/**
 * Unit of the MLS login ages the app checks (168 = a week, 4 = four hours).
 */
public final class SessionTimeouts {
    /**
     * Login ages are plain numbers and are read in this unit, so 168 means a week.
     */
    public static final TimeUnit TIME_UNIT = TimeUnit.HOURS;

    private SessionTimeouts() {
    }
}
