/*
 * Reports whether the running app's package name matches neither of the two listed package names.
 */
package com.aldevex.util

import android.content.Context

fun isThirdPartyBuild(context: Context): Boolean {
    return context.packageName != "com.aldevex.homespotter" &&
            context.packageName != "com.aldevex.crmls"
}
