/*
 * Merges two LiveData sources into one value. Whenever either source emits, action runs on that
 * new value and the other source's current value, and the result becomes this mediator's value.
 */
package dev.jaldalix.ktx

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class CombinedLiveData<A, B, T>(
    private val liveDataA: LiveData<A>,
    private val action: (A, B) -> T,
    private val liveDataB: LiveData<B>
) : MediatorLiveData<T>() {

    init {
        addSource(liveDataA, FirstObserver())
        addSource(liveDataB, SecondObserver())
    }

    private inner class FirstObserver : Observer<A> {
        override fun onChanged(t: A) = setValue(action(t, liveDataB.value as B))
    }

    private inner class SecondObserver : Observer<B> {
        override fun onChanged(t: B) = setValue(action(liveDataA.value as A, t))
    }
}
