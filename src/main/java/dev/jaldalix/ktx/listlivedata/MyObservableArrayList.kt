/*
 * Observable list whose removeAll deletes every occurrence of each given element by calling remove
 * until it fails, and returns true if anything was removed. For example, removing [a] from [a, b,
 * a] leaves [b] and returns true. size and removeAt only delegate.
 */
package dev.jaldalix.ktx.listlivedata

import androidx.databinding.ObservableArrayList

class MyObservableArrayList<T> : ObservableArrayList<T>() {

    override val size: Int
        get() = super.size

    override fun removeAt(index: Int): T = super.removeAt(index)

    override fun removeAll(elements: Collection<T>): Boolean {
        var isRemoved = false
        elements.forEach { while (super.remove(it)) isRemoved = true }
        return isRemoved
    }
}
