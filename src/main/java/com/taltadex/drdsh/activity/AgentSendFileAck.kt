/*
 * Handles the server's acknowledgement for a file the agent sent. The first argument is parsed
 * with Gson into a ChatMessage, and a non-null result is handed to AgentSendFileRunnable on the UI
 * thread. A missing first argument or JSON that Gson rejects leaves the chat unchanged.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.taltadex.drdsh.models.ChatMessage

class AgentSendFileAck(val activity: ChatActivity) :Ack {
    override fun call(vararg  args: Any?) {

        if (args.isNotEmpty() && args[0] != null) {

            try {

                val typeToken = AgentSendFileMessageType()
                val inputMessage = Gson().fromJson<ChatMessage>(args[0].toString(), typeToken.type)
                if (inputMessage != null) {
                    this.activity.runOnUiThread(AgentSendFileRunnable(this,inputMessage))
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }

        }
    }
}
