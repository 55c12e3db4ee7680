package com.taltadex.drdsh.activity

import android.util.Log
import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppSession
import org.json.JSONException

internal class ConnectedVisitorsTask(private val listener: ConnectedVisitorsListener,
                                     private val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            Log.e("WithAgentVisitors", args.getOrNull(0)?.toString() ?: return)
            try {
                listener.activity.arrayUserListing.clear()

                val visitorList = Gson().fromJson(args.getOrNull(0)?.toString(),
                        ConnectedVisitorsUserListType().type) as ArrayList<DrdshUser>

                listener.activity.arrayUserListing.addAll(visitorList)
                listener.activity.mAdapter.notifyDataSetChanged()
                listener.activity.setNoOfVisitor(listener.activity.arrayUserListing.size)

                listener.activity.arrayUserListing.forEach { user ->
                    if (AppSession.mSocket != null) {
                        listener.activity.loadHistoryOfUser(user)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
