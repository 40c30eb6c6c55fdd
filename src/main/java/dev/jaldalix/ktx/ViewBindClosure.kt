/*
 * Finds the view with idRes in the given activity, searching again on each call.
 */
package dev.jaldalix.ktx

import android.view.View

import androidx.core.app.ComponentActivity

internal class ViewBindClosure(private val idRes: Int) : (ComponentActivity) -> View {

    override fun invoke(it: ComponentActivity): View = it.findViewById(idRes)
}
