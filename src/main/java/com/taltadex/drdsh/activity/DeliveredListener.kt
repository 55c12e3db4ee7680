package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

internal class DeliveredListener(val activity: HomeActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(DeliveredTask(this, args))
    }
}
