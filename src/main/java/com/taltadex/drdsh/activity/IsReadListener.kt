/*
 * Socket listener for read-receipt events that posts the raw arguments to IsReadRunnable on the UI
 * thread.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

class IsReadListener(val activity:ChatActivity) :Emitter.Listener{
    override fun call(vararg args: Any?) {
        this.activity.currActivity.runOnUiThread(IsReadRunnable(this,args))
    }
}
