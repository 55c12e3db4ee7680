/*
 * Handles the server's acknowledgement for a text message the agent sent. The first argument is
 * parsed with Gson into a ChatMessage, and a non-null result is posted to the UI thread as an
 * AgentSendMessageRunnable, which clears the input and appends the message. JSON that Gson rejects
 * leads to a toast and the refresh spinner instead, and a missing first argument does nothing.
 */
package com.taltadex.drdsh.activity

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.utils.AppUtils

class AgentSendMessageAck(val activity: ChatActivity) :Ack {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty() && args[0] != null) {


            try {

                val typeToken = AgentSendMessageType()
                val inputMessage = Gson().fromJson<ChatMessage>(args[0].toString(), typeToken.type)
                if (inputMessage != null) {
                    this.activity.runOnUiThread(AgentSendMessageRunnable(this,inputMessage))
                }
            } catch (e: JsonSyntaxException) {
                // A parse failure asks the user to try again and turns on the refresh spinner, on
                // the UI thread.
                this.activity.runOnUiThread {
                    AppUtils.showToast(this.activity.currActivity, "Please try again", true)

                    val swipeRefreshLayout =
                        activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
                    swipeRefreshLayout.isRefreshing = true
                }
                e.printStackTrace()

            }

        }
    }
}
