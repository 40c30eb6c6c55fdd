/*
 * Stand-in for the UserVoice SDK (a hosted feedback service whose SDK no registry serves): it opens the configured
 * feedback site, or its forum, in the browser instead of the SDK's own screens.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UserVoice {
    private static Config config;

    private UserVoice() {
    }

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchUserVoice(Context context) {
        if (config == null || config.site == null || config.site.isEmpty()) {
            return;
        }
        String site = config.site.startsWith("http") ? config.site : "https://" + config.site;
        Uri uri = Uri.parse(config.forumId != 0 ? site + "/forums/" + config.forumId : site);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
