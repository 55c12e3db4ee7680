/*
 * Passes the first event argument, as text, to a VisitorSendNewMessageRunnable on the home
 * screen's UI thread and drops events that carry none.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

internal class VisitorSendNewMessageListener(private val activity: HomeActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        val message: String? = if (args.isNotEmpty()) args[0]?.toString() else null
        message?.let { activity.currActivity.runOnUiThread(VisitorSendNewMessageRunnable(activity, it)) }
    }

}
