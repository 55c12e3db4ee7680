package com.taltadex.drdsh.activity

import android.util.Log
import org.json.JSONObject

internal class ChatTerminatedTask(private val listener: ChatTerminatedListener,
                                  private val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            Log.e("TerminatedWithAgent", args.getOrNull(0)?.toString() ?: return)
            val clearVid = JSONObject(args.getOrNull(0)?.toString()).getString("vid")
            for (i in listener.activity.arrayUserListing) {
                if (i.id == clearVid) {
                    listener.activity.arrayUserListing.remove(i)
                    listener.activity.mAdapter.notifyDataSetChanged()
                    listener.activity.setNoOfVisitor(listener.activity.arrayUserListing.size)
                    break
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
