/*
 * Supplies DEBUGGABLE lazily by testing FLAG_DEBUGGABLE in app's ApplicationInfo, so onCreate must
 * already have set app.
 */
package com.aldevex

import android.content.pm.ApplicationInfo

internal object BaseApplicationCompanionDEBUGGABLEClosure2 : Function0<Boolean> {
    override fun invoke(): Boolean {
        return (BaseApplication.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) > 0
    }
}
