/*
 * Click listener that dismisses the Dialog held in the Ref, read at click time, so the dialog
 * stored there last is dismissed.
 */
package com.taltadex.drdsh.activity

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

class DismissBuilderRefListener(private val builder: Ref.ObjectRef<Dialog>): View.OnClickListener {
    override fun onClick(view: View?) {
        builder.element.dismiss()
    }
}
