/*
 * Adds a global layout listener to the content view and reports only changes. Repeated layouts
 * while the keyboard stays in one state give a single callback, and the first layout always
 * reports.
 */
package com.taltadex.drdsh.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View

/**
 * Tells a listener when the soft keyboard opens or closes, judged by how much of the window's
 * content it covers.
 */
class KeyBoardUtils {
    interface SoftKeyboardToggleListener {
        fun onToggleSoftKeyboard(isVisible: Boolean)
    }

    companion object {
        fun addKeyboardToggleListener(activity: Activity, listener: SoftKeyboardToggleListener) {
            val root: View = activity.findViewById(android.R.id.content)
            var wasVisible: Boolean? = null
            root.viewTreeObserver.addOnGlobalLayoutListener {
                val visible = Rect()
                root.getWindowVisibleDisplayFrame(visible)
                // Counted as visible when more than 15% of the root height is covered. For
                // example, a 2000 px root whose visible frame ends at 1200 has 800 covered, which
                // is above 300.
                val isVisible = root.rootView.height - visible.bottom > root.rootView.height * 0.15
                if (isVisible != wasVisible) {
                    wasVisible = isVisible
                    listener.onToggleSoftKeyboard(isVisible)
                }
            }
        }
    }
}
