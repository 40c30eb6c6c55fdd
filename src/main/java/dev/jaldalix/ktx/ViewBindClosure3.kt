/*
 * Searches thisBind and its descendants for idRes on every call.
 */
package dev.jaldalix.ktx

import android.view.View

internal class ViewBindClosure3(private val thisBind: View, private val idRes: Int) : () -> View {

    override fun invoke(): View = thisBind.findViewById(idRes)
}
