package dev.jaldalix.ktx.oneshot

// Wraps content that can be taken only once.
open class Event<T>(private val content: T) {

    private var handled = false

    // return null if the event is handled
    fun getContentIfNotHandled(): T? {
        // Only the first call returns content, so a null content looks the same as handled.
        if (handled) return null
        handled = true
        return content
    }
}
