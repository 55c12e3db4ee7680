package com.taltadex.drdsh.activity

import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppSession

internal class AllUsersTask(private val listener: AllUsersAck, private val userList: ArrayList<DrdshUser>) : Runnable {
    override fun run() {
        listener.activity.arrayUserListing.clear()
        listener.activity.arrayUserListing.addAll(userList)
        listener.activity.setNoOfVisitor(listener.activity.arrayUserListing.size)

        AppSession.userConnectedQueueList.clear()

        for (i in listener.activity.arrayUserListing.indices) {
            for (j in AppPreferences.getInstance(listener.activity.currActivity).currentUsersDetails) {
                if (listener.activity.arrayUserListing[i].id == j.id){
                    listener.activity.arrayUserListing[i].messageUnRead = j.messageUnRead

                    break
                }
            }
        }
        listener.activity.mAdapter.notifyDataSetChanged()
    }
}
