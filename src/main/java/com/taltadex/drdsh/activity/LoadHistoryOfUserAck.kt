/*
 * Socket.IO acknowledgement that parses the first argument as a list of ChatMessage with Gson and,
 * when that yields a list, reads the current user's details from AppPreferences and posts a
 * LoadHistoryOfUserTask, built from this ack and those details, to the UI thread. Parsing runs on
 * the calling thread; only the task runs on the UI thread.
 */
package com.taltadex.drdsh.activity

import android.util.Log
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.utils.AppPreferences

class LoadHistoryOfUserAck(val activity: HomeActivity, val user: DrdshUser): Ack {
    override fun call(vararg args: Any?) {
        try {
            if (args.isNotEmpty()) {
                val response = args[0]?.toString()

                if (response != null) {
                    Log.e("visitorLoadChatHistory", response)

                    // TypeToken keeps the ArrayList<ChatMessage> element type for Gson.
                    val type = ChatMessageListType().type
                    // The parsed list is used only to decide whether to post the task.
                    val arrData = Gson().fromJson<ArrayList<ChatMessage>>(response, type)

                    // A null result skips the task, as does malformed JSON through the catch
                    // below.
                    if (arrData != null) {
                        val currentUsersDetails = AppPreferences.getInstance(activity.currActivity).currentUsersDetails
                        activity.runOnUiThread(LoadHistoryOfUserTask(this, currentUsersDetails))
                    }
                }
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }
}
