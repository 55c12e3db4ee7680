/*
 * Emitter listener that, on the UI thread, calls callLogoutWebService whenever the first argument
 * is non-null; the payload's content is not read.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.emitter.Emitter

class LogoutAgentSessionListener(private val activity: HomeActivity): Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread {
            try {

                if (args.isNotEmpty()) {
                    val obj = args[0]?.toString()

                    if (obj != null) {
                        activity.callLogoutWebService()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
