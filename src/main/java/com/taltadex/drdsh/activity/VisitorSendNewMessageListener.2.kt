package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

public class VisitorSendNewMessageListener(private val homeActivity: HomeActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        // The payload is parsed here, so a missing or null first argument posts nothing to the UI
        // thread.
        val data = if (args.isNotEmpty()) args[0]?.toString() else null
        if (data != null) {
            homeActivity.currActivity.runOnUiThread(VisitorSendNewMessageRunnable(homeActivity, data))
        }
    }
}
