package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

class VisitorConnectedWithAgentListener(private val homeActivity: HomeActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        // Raw event arguments are handed over unparsed and read on the UI thread.
        homeActivity.currActivity.runOnUiThread(
                VisitorConnectedWithAgentRunnable(homeActivity, args)
        )
    }
}
