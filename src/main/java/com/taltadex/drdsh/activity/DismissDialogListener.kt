/*
 * Click listener that dismisses the Dialog it was given, whichever view was clicked.
 */
package com.taltadex.drdsh.activity

import android.app.Dialog
import android.view.View

class DismissDialogListener(private val dialog: Dialog): View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}
