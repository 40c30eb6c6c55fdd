/*
 * Resolves the FirebaseApp used for messaging: the instance named FCM that onCreate registers,
 * else the default instance when that name lookup throws.
 */
package com.aldevex

import com.google.firebase.FirebaseApp

internal object BaseApplicationFcmInstanceClosure2 : Function0<FirebaseApp?> {
    override fun invoke(): FirebaseApp? {
        return try {
            FirebaseApp.getInstance("FCM")
        }catch (e: Exception){
            FirebaseApp.getInstance()
        }
    }
}
