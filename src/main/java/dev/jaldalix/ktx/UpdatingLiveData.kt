/*
 * Holds a source, a delay and an update action as mutable settings; reading source or updateAction
 * before it is assigned throws.
 */
package dev.jaldalix.ktx

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class UpdatingLiveData : MediatorLiveData<Any?>() {

    lateinit var source: LiveData<Any?>
    var delayMillis: Long = 0
    lateinit var updateAction: (Any?, Any?) -> Any?
}
