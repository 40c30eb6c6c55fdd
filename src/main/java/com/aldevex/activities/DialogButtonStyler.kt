/*
 * When the dialog is shown, its positive and negative buttons get the DialogButtonText appearance
 * and a very large layout weight, so the two buttons split the row's spare width.
 */
package com.aldevex.activities

import android.content.DialogInterface
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.aldevex.R

/**
 * Styles the positive and negative buttons of [alertDialog] when it is shown.
 *
 * @param alertDialog
 */
internal class DialogButtonStyler(
    private val alertDialog: AlertDialog
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
            setTextAppearance(R.style.DialogButtonText)
            // The cast assumes the button row is a LinearLayout; other params would throw.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.weight = 100000f
            layoutParams = lp
        }
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
            setTextAppearance(R.style.DialogButtonText)
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.weight = 100000f
            layoutParams = lp
        }
    }
}
