package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

internal class ConnectedVisitorsListener(val activity: HomeActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(ConnectedVisitorsTask(this, args))
    }
}
