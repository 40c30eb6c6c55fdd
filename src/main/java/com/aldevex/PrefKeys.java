/*
 * Holds boolean resource ids, each copied from the R.bool entry of the same name. A field is only
 * an id: the value still has to be read through Resources.getBoolean, and it may vary with the
 * device configuration.
 */
package com.aldevex;

/**
 * Constants referencing boolean resources.
 */
public final class PrefKeys {

    public final static int chat_requires_server_update = R.bool.chat_requires_server_update;
    public final static int chatLiveData = R.bool.chatLiveData;
    public final static int contact_menu_selectable = R.bool.contact_menu_selectable;
    public final static int fcm_enabled = R.bool.fcm_enabled;
    public final static int large_screen = R.bool.large_screen;
    public final static int large_screen_device = R.bool.large_screen_device;
    public final static int tablet_device = R.bool.tablet_device;
    public final static int xlarge_screen = R.bool.xlarge_screen;
}
