package com.taltadex.drdsh.activity

import android.view.View
import android.widget.LinearLayout
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.DrdshUser

internal class LoadHistoryOfUserTask(private val listener: LoadHistoryOfUserAck, private val savedList: ArrayList<DrdshUser>) : Runnable {
    override fun run() {
        // Only a unique match by id is taken into account.
        listener.activity.arrayUserListing.withIndex().singleOrNull {
            it.value.id == listener.user.id
        }?.index?.let {
            listener.activity.arrayUserListing.removeAt(it)
            listener.activity.mAdapter.notifyItemRemoved(it)
        }
        savedList.withIndex().singleOrNull {
            it.value.id == listener.user.id
        }?.index?.let {
            listener.user.messageUnRead = savedList[it].messageUnRead
        }
        listener.activity.arrayUserListing.add(0, listener.user)
        listener.activity.mAdapter.notifyItemInserted(0)
        val noDataLayout = listener.activity.findViewById<LinearLayout>(R.id.llNoDataFound)
        noDataLayout.visibility = if (listener.activity.arrayUserListing.isEmpty()) View.VISIBLE else View.GONE
    }
}
