/*
 * Receives the current user's chat history as a JSON array and rebuilds the chat screen from it on
 * the UI thread. The loading dialog held by LoadHistoryOfUserListener is dismissed first, whatever
 * the reply. A parsed list replaces the contents of arrayChat, a new LinearLayoutManager and
 * ChatAdapter are attached to the recycler view, and every message still lacking readAt is
 * reported. JSON that Gson rejects triggers a fresh history request.
 */
package com.taltadex.drdsh.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.ChatAdapter
import com.taltadex.drdsh.models.ChatMessage

class LoadHistoryAck(private val listener:LoadHistoryOfUserListener):Ack{
    override fun call(vararg args: Any?) {
        this.listener.activity.currActivity.runOnUiThread{
            this.listener.dialog.dismiss()
            if (args.isNotEmpty() && args[0] != null) {
                try {
                    val typeToken = ChatMessageListType()
                    // The list TypeToken makes the elements ChatMessage.
                    val chatMessageHistory = Gson().fromJson<ArrayList<ChatMessage>>(args[0].toString(), typeToken.type)

                    if (chatMessageHistory != null) {

                        // The list is refilled in place, and the adapter below is built over this
                        // same list. Later appends to arrayChat therefore show up after
                        // notifyDataSetChanged.
                        this.listener.activity.arrayChat.clear()
                        this.listener.activity.arrayChat.addAll(chatMessageHistory)
                        this.listener.activity.mLayout = LinearLayoutManager(this.listener.activity.currActivity)

                        val recyclerView = this.listener.activity.findViewById<RecyclerView>(R.id.recycler)

                        recyclerView.layoutManager = this.listener.activity.mLayout
                        this.listener.activity.mAdapter = ChatAdapter(this.listener.activity.currActivity, this.listener.activity.arrayChat, this.listener.activity.visitorCurrentStatus)
                        recyclerView.adapter = this.listener.activity.mAdapter
                        this.listener.activity.mLayout.scrollToPosition(this.listener.activity.arrayChat.size - 1)
                        this.listener.activity.mAdapter.notifyDataSetChanged()
                        // Report every message that has not been read yet
                        for (i in this.listener.activity.arrayChat.indices) {
                            if (this.listener.activity.arrayChat[i].readAt == null) {
                                // unReadChatMsgId is shared activity state, set just before each
                                // isReadToUserEmitter call. For example, with five messages where
                                // only the last two lack readAt, the field is set and the emitter
                                // called twice, ending on the last id.
                                this.listener.activity.unReadChatMsgId = this.listener.activity.arrayChat[i].id!!
                                this.listener.activity.isReadToUserEmitter()
                            }
                        }
                    }

                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    // A payload Gson can't read asks for the current user's history again.
                    this.listener.activity.loadHistoryOfUser(this.listener.activity.currDrdshUser!!)
                }
            }
        }
    }
}
