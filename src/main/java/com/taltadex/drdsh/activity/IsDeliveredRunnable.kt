/*
 * Marks chat messages as delivered on the UI thread. The first event argument is parsed as a
 * ChatVisitorMessage. If it carries deliveredAt, every entry in the activity's chat list with the
 * same id gets that timestamp, the adapter redraws and the visitor-typing label is hidden. An
 * event without deliveredAt changes nothing, and any exception is only logged.
 */
package com.taltadex.drdsh.activity

import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.models.ChatVisitorMessage

class IsDeliveredRunnable(private val listener:IsDeliveredListener,private val args:Array<out Any?>):Runnable{
    override fun run() {
        try {
            if (args.isNotEmpty() && args[0] != null) {
                val deliveredMessage = Gson().fromJson<ChatVisitorMessage>(args[0].toString(), ChatVisitorMessage::class.java)
                if (deliveredMessage.deliveredAt!=null){

                    val unReadMessages: MutableList<ChatMessage> = ArrayList()

                    // Matches are gathered before any update. More than one entry can share an id,
                    // and all of them are changed.
                    for (chatMessage in this.listener.activity.arrayChat) {
                        if (chatMessage.id == deliveredMessage.id) {
                            unReadMessages.add(chatMessage)
                        }
                    }

                    for (chatMessage in unReadMessages) {
                        chatMessage.deliveredAt = deliveredMessage.deliveredAt
                        // An event without text keeps the message's own text.
                        chatMessage.message = deliveredMessage.message ?: chatMessage.message
                    }

                    this.listener.activity.mAdapter.notifyDataSetChanged()

                    val tvVisitorTyping = this.listener.activity.findViewById<TextView>(R.id.tvVisitorTyping)
                    tvVisitorTyping.visibility = View.GONE
                }
            }

        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
