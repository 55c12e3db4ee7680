/*
 * Applies a confirmed agent message on the UI thread. The input box and the activity's draft text
 * are emptied first, then the message is appended and both the layout manager and the recycler
 * view scroll to it.
 */
package com.taltadex.drdsh.activity

import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.ChatMessage
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText

class AgentSendMessageRunnable(private val ack:AgentSendMessageAck, private val chatMessage:ChatMessage ) :Runnable{

    override fun run() {
        ack.activity.findViewById<EmojiconEditText>(R.id.edtWriteMessage).setText("");
        ack.activity.agentWrittenMesage = ""
        // Inserting at the current size appends, so the scrolls below target the new message's
        // index.
        ack.activity.arrayChat.add(this.ack.activity.arrayChat.size, this.chatMessage)
        ack.activity.mAdapter.notifyDataSetChanged()
        ack.activity.mLayout.scrollToPosition(this.ack.activity.arrayChat.size - 1)
        ack.activity.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(this.ack.activity.arrayChat.size - 1)
    }
}
