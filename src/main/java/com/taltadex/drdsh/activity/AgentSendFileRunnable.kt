/*
 * Adds a confirmed file message to the activity's chat list on the UI thread, redraws the list and
 * scrolls to the end, then reports unread messages back through the activity.
 */
package com.taltadex.drdsh.activity

import com.taltadex.drdsh.models.ChatMessage

class AgentSendFileRunnable(private val ack: AgentSendFileAck, private val chatMessage: ChatMessage) : Runnable{
    override fun run() {
        // An index equal to the size appends: with 4 messages the new one goes to index 4, and the
        // scroll below targets 4.
        this.ack.activity.arrayChat.add(this.ack.activity.arrayChat.size, this.chatMessage)
        this.ack.activity.mAdapter.notifyDataSetChanged()
        this.ack.activity.mLayout.scrollToPosition(this.ack.activity.arrayChat.size - 1)
        // Report every message that has not been read yet
        for (i in this.ack.activity.arrayChat.indices) {
            if (this.ack.activity.arrayChat[i].readAt == null  ) {
                // Each unread entry needs an id here, because a null id throws.
                this.ack.activity.unReadChatMsgId = this.ack.activity.arrayChat[i].id!!
                this.ack.activity.isReadToUserEmitter()
            }
        }
    }
}
