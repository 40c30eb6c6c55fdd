/*
 * Builds a CombinedLiveData with action as the last argument, so callers can pass it as a trailing
 * lambda.
 */
package dev.jaldalix.ktx

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

fun <A, B, T> combine(
    liveDataA: LiveData<A>,
    liveDataB: LiveData<B>,
    action: (A, B) -> T
): MediatorLiveData<T> = CombinedLiveData(liveDataA, action, liveDataB)
