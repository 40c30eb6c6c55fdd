package dev.jaldalix.ktx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits delayMillis, then hands the source's current value and the new value to updateAction and sets its result as the value.
class LiveDataMapWithUpdateActionSetValueClosure1x1(
    private val liveData: UpdatingLiveData,
    private val value: Any?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only the wait is moved to Dispatchers.Default. The assignment below runs after
        // withContext returns, on the caller's dispatcher.
        withContext(Dispatchers.Default) { delay(liveData.delayMillis) }
        // The source is read after the delay, so changes made during the wait are used.
        liveData.value = liveData.updateAction(liveData.source.value, value)
    }
}
