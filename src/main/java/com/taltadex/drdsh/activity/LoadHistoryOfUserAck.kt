package com.taltadex.drdsh.activity

import android.util.Log
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences
import org.json.JSONException

/**
 * Handles the chat history acknowledgement; a non-null parsed list only triggers the UI-thread
 * update with the stored current user details.
 */
class LoadHistoryOfUserAck(private val activity: HomeActivity, private val user: DrdshUser): Ack {
    override fun call(vararg args: Any?) {
        try {
            if (args.isNotEmpty()) {
                val response = args[0]?.toString()

                if (response != null) {
                    Log.e("visitorLoadChatHistory", response)

                    // TypeToken keeps the ArrayList<DrdshUser> element type for Gson.
                    val type = object : TypeToken<ArrayList<DrdshUser>>() {}.type
                    val arrData = Gson().fromJson<ArrayList<DrdshUser>>(response, type)

                    // Gson gives null for an empty payload, so nothing is updated then.
                    if (arrData != null) {
                        val currentUsersDetails = AppPreferences.getInstance(activity.currActivity).currentUsersDetails
                        activity.runOnUiThread(LoadHistoryOfUserRunnable(this, currentUsersDetails))
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
