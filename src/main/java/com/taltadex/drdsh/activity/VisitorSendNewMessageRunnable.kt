package com.taltadex.drdsh.activity

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.models.ChatMessage
import com.taltadex.drdsh.utils.AppPreferences

class VisitorSendNewMessageRunnable(private val homeActivity: HomeActivity, private val data: String) : Runnable {
    override fun run() {

        Log.e("visitorSendNewMessage", data)

        val gson = Gson()
        val type = object : TypeToken<ChatMessage>() {}.type
        val mChatMessage: ChatMessage? = gson.fromJson(data, type)
        if (mChatMessage != null) {
            val lastMessage = mChatMessage.message
            val lastMessageId = mChatMessage.visitorMessageId
            val lastFileType = mChatMessage.fileType
            // id and visitorId must be present. With no catch in this runnable, a null throws.
            homeActivity.deliveredMsgId = mChatMessage.id!!
            // This runnable already runs on the UI thread, so this block executes immediately.
            homeActivity.runOnUiThread {
                val iterator = homeActivity.arrayUserListing.iterator()
                while (iterator.hasNext()) {
                    val user = iterator.next()
                    if (user.id == mChatMessage.visitorId!!.id) {
                        iterator.remove()
                        homeActivity.arrayUserListing.remove(user)
                        homeActivity.mAdapter.notifyDataSetChanged()
                        user.message = lastMessage
                        user.fileType = lastFileType
                        user.visitorMessageId = lastMessageId
                        // The visitor is moved to the top with its unread count raised by one,
                        // e.g. 2 becomes 3.
                        user.messageUnRead = user.messageUnRead + 1
                        homeActivity.arrayUserListing.add(0, user)

                        // Saving after the reinsert stores the new order.
                        AppPreferences.getInstance(homeActivity.currActivity)
                                .saveCurrentUsersDetails(homeActivity.arrayUserListing)
                        homeActivity.mAdapter.notifyDataSetChanged()

                        homeActivity.isDeliveredToUserEmitter()

                        // The break is required, since adding to the list after iterator.remove
                        // would make the next iterator call throw ConcurrentModificationException.
                        break
                    }
                }
            }
        }
    }
}
