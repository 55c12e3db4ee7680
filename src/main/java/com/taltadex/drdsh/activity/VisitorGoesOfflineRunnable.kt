package com.taltadex.drdsh.activity

import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.MyApplication


class VisitorGoesOfflineRunnable(private val homeActivity: HomeActivity, private val args: Array<out Any?>) :
        Runnable {
    override fun run() {
        try {
            var data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                Log.e("visitorGoesOffline", data)
                val gson = Gson()
                val mMessageObject: DrdshUser? = gson.fromJson(data, DrdshUser::class.java)
                if (mMessageObject != null) {
                    // removeIf needs API 24 (N), so older devices search by hand. The manual path
                    // removes only the first match, while removeIf removes every match.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        var matchedUser: DrdshUser? = null
                        for (user in homeActivity.arrConnectedVisitorList) {
                            // Listed users are matched against the id inside vd, not the event's
                            // own id.
                            if (user.id == mMessageObject.vd?._id) {
                                matchedUser = user
                                break
                            }
                        }
                        if (matchedUser != null) {
                            val i = homeActivity.arrConnectedVisitorList.indexOf(matchedUser)
                            if (i != -1) {
                                homeActivity.arrConnectedVisitorList.removeAt(i)
                            }
                        }
                    } else {
                        homeActivity.arrConnectedVisitorList.removeIf { user: DrdshUser ->
                            user.id == mMessageObject.vd?._id
                        }
                    }
                    // The online count is refreshed after removal, so it reflects the shortened
                    // list.
                    homeActivity.setVisitorForOnlineOffline(homeActivity.arrConnectedVisitorList.size)
                    val i = Intent("visitor_offline")
                    // Receivers registered for "visitor_offline" get the parsed event, and the
                    // broadcast stays within the app process.
                    i.putExtra("chat", mMessageObject)
                    LocalBroadcastManager.getInstance(MyApplication.appContext)
                            .sendBroadcast(i)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
