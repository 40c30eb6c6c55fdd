/*
 * Supplies the lazy CRASH_REPORTING_ENABLED value: true exactly when the app is not debuggable.
 */
package com.aldevex

internal object BaseApplicationCompanionCRASHREPORTINGENABLEDClosure2 : Function0<Boolean>{
    override fun invoke(): Boolean {
        return !BaseApplication.DEBUGGABLE
    }
}
