/*
 * Applies read receipts on the UI thread. The first argument is parsed as a ChatVisitorMessage.
 * When it has readAt, every chat entry with the same id takes that readAt and the event's text,
 * the adapter redraws and the visitor-typing label is hidden. An event without readAt leaves the
 * list untouched.
 */
package com.taltadex.drdsh.activity

import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.models.ChatVisitorMessage

class IsReadRunnable(private val listener:IsReadListener,private val args:Array<out Any?>) : Runnable{
    override fun run() {
        try {
            if (args.isNotEmpty() && args[0] != null) {
                val readMessage = Gson().fromJson<ChatVisitorMessage>(args[0].toString(), ChatVisitorMessage::class.java)
                if (readMessage.readAt!=null){

                    val unReadMessages: MutableList<ChatMessage> = ArrayList()

                    for (chatMessage in this.listener.activity.arrayChat) {
                        if (chatMessage.id == readMessage.id) {
                            unReadMessages.add(chatMessage)
                        }
                    }

                    for (chatMessage in unReadMessages) {
                        chatMessage.readAt = readMessage.readAt
                        // Here the event's text is required. A null message throws and the catch
                        // logs it, so an entry already given the new readAt keeps it without a
                        // redraw.
                        chatMessage.message = readMessage.message!!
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
