/*
 * Socket listener for delivery events that posts the raw arguments to IsDeliveredRunnable on the
 * activity's UI thread.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

class IsDeliveredListener(val activity:ChatActivity) :Emitter.Listener{
    override fun call(vararg args: Any?) {
        this.activity.currActivity.runOnUiThread(IsDeliveredRunnable(this,args))
    }
}
