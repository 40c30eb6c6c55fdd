/*
 * Dialog button listener that ignores clicks.
 */
package com.aldevex.activities

import android.content.DialogInterface

internal class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // No-op
    }
}
