package com.aldevex.activities

import androidx.drawerlayout.widget.DrawerLayout

/**
 * Closes the drawers of [layout] and then hands [lockMode] back to it.
 */
internal class DrawerCloseRunnable(private val layout: DrawerLayout, private val lockMode: Int) : Runnable {
    override fun run() {
        layout.closeDrawers()
        // The lock mode is applied only after the close request, so closing runs under the
        // previous mode.
        layout.setDrawerLockMode(lockMode)
    }
}
