package com.taltadex.drdsh.activity

import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.models.ChatVisitorMessage

internal class DeliveredTask(private val listener: DeliveredListener,
                             private val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            val data = args.getOrNull(0)?.toString() ?: return
            val uiModel = Gson().fromJson(data, ChatVisitorMessage::class.java)
            if (uiModel.deliveredAt != null) {
                val chatList = ArrayList<DrdshUser>()
                listener.activity.arrayUserListing.forEach {
                    if (it.id == uiModel.visitorId) {
                        chatList.add(it)
                    }
                }
                chatList.forEach {
                    it.deliveredAt = uiModel.deliveredAt
                    it.message = uiModel.message!!
                }
                listener.activity.mAdapter.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
