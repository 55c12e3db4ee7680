/*
 * Updates the typing indicator on the chat screen when a socket event reports typing state. The
 * JSON payload is parsed into a DrdshUser, and events for any user other than the open chat's
 * current user are ignored. All parsing and view changes run inside runOnUiThread, and any
 * exception, including a null current user, is caught and printed.
 */
package com.taltadex.drdsh.activity

import android.view.View
import android.widget.TextView
import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.DrdshUser

internal class VisitorTypingListener(private val activity: ChatActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    // An event without arguments, or with a null first argument, does nothing.
                    val message: String? = if (args.isNotEmpty()) args[0]?.toString() else null
                    if (message != null) {
                        val drdshUser = Gson().fromJson(message, DrdshUser::class.java)
                        // The id comparison ignores typing events from other visitors. If
                        // currDrdshUser is null, this throws into the catch.
                        if (drdshUser.id == activity.currDrdshUser!!.id) {
                            // A stop event hides the indicator whatever text it carries.
                            if (drdshUser.isTypingStopped) {
                                activity.findViewById<TextView>(R.id.tvVisitorTyping).visibility = View.GONE
                            } else {
                                activity.findViewById<TextView>(R.id.tvVisitorTyping).visibility = View.VISIBLE
                                // No typing text: show the message but keep the indicator hidden
                                if (drdshUser.typingText.equals("")) {
                                    activity.findViewById<TextView>(R.id.tvVisitorTyping).text = drdshUser.message
                                    activity.findViewById<TextView>(R.id.tvVisitorTyping).visibility = View.GONE
                                } else {
                                    activity.findViewById<TextView>(R.id.tvVisitorTyping).text = drdshUser.typingText
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

}
