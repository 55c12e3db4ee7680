/*
 * Emitter listener that, on the UI thread, parses the first argument as a DrdshUser, records the
 * visitor in arrConnectedVisitorList, passes the list size to setVisitorForOnlineOffline and sends
 * a local "visitor_online" broadcast carrying the visitor. Any exception is printed and stops the
 * rest.
 */
package com.taltadex.drdsh.activity

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.MyApplication

class VisitorArrivedOnlineListener(private val activity: HomeActivity): Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread {
            try {
                if (args.isNotEmpty()) {
                    val response = args[0]?.toString()

                    if (response != null) {
                        Log.e("visitorArrivedOnline", response)

                        val drdshUser = Gson().fromJson(response, DrdshUser::class.java)
                        // A null parse result skips the list, the count and the broadcast.
                        if(drdshUser == null) return@runOnUiThread

                        // A visitor already listed (connected again, e.g. in a second tab) is not
                        // added twice; the count and the broadcast follow either way.
                        if (activity.arrConnectedVisitorList.none { it.id == drdshUser.id }) {
                            activity.arrConnectedVisitorList.add(drdshUser)
                        }
                        // The count is the list size, so a repeat arrival does not raise it.
                        activity.setVisitorForOnlineOffline(activity.arrConnectedVisitorList.size)
                        val intent = Intent("visitor_online")
                        // This putExtra overload needs DrdshUser to be Serializable or Parcelable.
                        intent.putExtra("chat", drdshUser)
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // process, here through the application context.
                        LocalBroadcastManager.getInstance(MyApplication.appContext).sendBroadcast(intent)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


    }
}
