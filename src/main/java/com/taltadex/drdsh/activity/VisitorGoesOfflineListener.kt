package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

class VisitorGoesOfflineListener(private val homeActivity: HomeActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        // Emitter callbacks can run off the main thread, so handling is posted to the UI thread.
        homeActivity.currActivity.runOnUiThread(
                VisitorGoesOfflineRunnable(homeActivity, args)
        )
    }
}
