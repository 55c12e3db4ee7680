package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser
import org.json.JSONException

internal class VisitorsListingsAck(val activity: HomeActivity) : Ack {
    override fun call(vararg args: Any?) {
        val str = args.getOrNull(1)?.toString() ?: return

        try {
            if (str.isNotBlank()) {
                val gson = Gson()
                val data: java.util.ArrayList<DrdshUser> = gson.fromJson(str,
                        VisitorsListType().type)

                activity.arrConnectedVisitorList.clear()

                activity.arrConnectedVisitorList.addAll(data)

                activity.runOnUiThread(VisitorsListingsTask(this))

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
