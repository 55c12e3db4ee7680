package com.taltadex.drdsh.activity

internal class VisitorsListingsTask(private val listener:VisitorsListingsAck) :Runnable {
    override fun run() {
        listener.activity.setVisitorForOnlineOffline(listener.activity.arrConnectedVisitorList.size)

    }
}
