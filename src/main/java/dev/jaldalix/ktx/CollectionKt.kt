/*
 * Empties this collection and refills it from another; the identity check stops clear() from also
 * emptying the source.
 */
package dev.jaldalix.ktx

fun <T> MutableCollection<T>.replaceWith(collection: Collection<T>) {
    if (collection === this) return
    clear()
    addAll(collection)
}
