/*
 * Finds idRes inside the fragment's view, and yields null while the fragment has no view.
 */
package dev.jaldalix.ktx

import android.view.View

import androidx.fragment.app.Fragment

internal class ViewBindClosure2(private val idRes: Int) : (Fragment) -> View? {

    override fun invoke(it: Fragment): View? = it.view?.findViewById(idRes)
}
