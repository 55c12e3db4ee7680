package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

/**
 * Emitter callbacks can run off the main thread, so handling is posted to the UI thread.
 */
class VisitorChattingQueueLeftListener(val activity: HomeActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(
                VisitorChattingQueueLeftRunnable(this, args)
        )
    }

}
