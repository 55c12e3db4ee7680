package com.taltadex.drdsh.activity

import android.util.Log
import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser

internal class BuildConversationUiTask(private val listener: BuildConversationUiListener,
                                       private val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            Log.e("buildConversationUI", args.getOrNull(0)?.toString() ?: return)
            val newUser = Gson().fromJson(args.getOrNull(0)?.toString(), DrdshUser::class.java)
            if (newUser != null && newUser.agentId == listener.activity.agent.id) {
                listener.activity.arrayUserListing.add(newUser)
                listener.activity.mAdapter.notifyDataSetChanged()
                listener.activity.setNoOfVisitor(listener.activity.arrayUserListing.size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
