/*
 * Posts an info map event flagged true for a long-pressed view, and returns true so the long press
 * counts as handled.
 */
package com.aldevex.fragments

import android.view.View
import com.aldevex.events.EventBusHelper

internal object InfoLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        EventBusHelper.postEvent(MraMapFragment.MapEvent(v, MraMapFragment.EventType.Info, true))
        return true
    }
}
