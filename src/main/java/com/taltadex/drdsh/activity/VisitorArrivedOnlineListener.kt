package com.taltadex.drdsh.activity

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.MyApplication

/**
 * Records a visitor coming online, updates the online count and sends a local "visitor_online"
 * broadcast with the visitor under "chat".
 */
class VisitorArrivedOnlineListener(private val activity: HomeActivity): Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread {
            try {
                if (args.isNotEmpty()) {
                    val response = args[0]?.toString()

                    if (response != null) {
                        Log.e("visitorArrivedOnline", response)

                        val drdshUser = Gson().fromJson(response, DrdshUser::class.java)
                        // Gson gives null for an empty payload; nothing is recorded then.
                        if(drdshUser == null) return@runOnUiThread

                        // Both branches of the id check below do the same work, so the visitor is
                        // added whether or not its id matches an existing entry.
                        if(activity.arrConnectedVisitorList.size > 0) {
                            try {
                                for (user in activity.arrConnectedVisitorList) {
                                    if (user.id == drdshUser.id) {
                                        activity.arrConnectedVisitorList.add(drdshUser)
                                        activity.setVisitorForOnlineOffline(activity.arrConnectedVisitorList.size)
                                        val intent = Intent("visitor_online")
                                        intent.putExtra("chat", drdshUser)
                                        // A local broadcast is only delivered to receivers inside
                                        // this app.
                                        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)
                                    } else {
                                        activity.arrConnectedVisitorList.add(drdshUser)
                                        activity.setVisitorForOnlineOffline(activity.arrConnectedVisitorList.size)
                                        val intent = Intent("visitor_online")
                                        intent.putExtra("chat", drdshUser)
                                        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)
                                    }
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }

                        } else {
                            // First visitor: added directly, so the count passed on becomes 1.
                            activity.arrConnectedVisitorList.add(drdshUser)
                            activity.setVisitorForOnlineOffline(activity.arrConnectedVisitorList.size)
                            val intent = Intent("visitor_online")
                            intent.putExtra("chat", drdshUser)
                            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


    }
}
