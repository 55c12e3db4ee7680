package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

internal class ChatTerminatedListener(val activity: HomeActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(ChatTerminatedTask(this, args))
    }
}
