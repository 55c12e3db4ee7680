package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser

internal class AllUsersAck(val activity: HomeActivity) : Ack {
    override fun call(vararg args: Any?) {
        val str = args.getOrNull(0)?.toString() ?: return

        if (str.isNotBlank()) {
            val gson = Gson()
            val data = gson.fromJson(str, AllUsersListType().type) as ArrayList<DrdshUser>
            // An empty list clears the screen's chats as well
            activity.currActivity.runOnUiThread(AllUsersTask(this, data))
        }
    }
}
