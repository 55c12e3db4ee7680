/*
 * Click listener that dismisses the AlertDialog it was given, whichever view was clicked.
 */
package com.taltadex.drdsh.activity

import android.app.AlertDialog
import android.view.View

class DismissAlertDialogListener(private val dialog: AlertDialog): View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}
