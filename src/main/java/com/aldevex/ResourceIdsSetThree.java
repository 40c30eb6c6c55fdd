/*
 * Holds two consecutive literal constants plus one field copied from R.raw.
 */
package com.aldevex;

public final class ResourceIdsSetThree
{
    public static final int geocode_cache = 2131689472;
    public static final int resourceSecond = 2131689473;

    public final static int notification_sound = R.raw.notification_sound;
}
