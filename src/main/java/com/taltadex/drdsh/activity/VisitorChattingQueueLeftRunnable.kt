/*
 * Runnable that reads the visitor id "dc_vid" from its first argument's JSON and drops every
 * pending request with that id from listener.activity.arrayNewRequest, rebuilding the view pager
 * after each removal. It runs on whatever thread it is posted to.
 */
package com.taltadex.drdsh.activity

import android.util.Log
import org.json.JSONObject

class VisitorChattingQueueLeftRunnable(
        private val listener: VisitorChattingQueueLeftListener,
        private val args: Array<out Any?>
): Runnable {
    override fun run() {
        try {

            if (args.isNotEmpty()) {
                val obj = args[0]?.toString()

                if (obj != null) {
                    Log.e("QueueLeft", obj)


                    val json = JSONObject(obj)
                    // A missing "dc_vid" or invalid JSON throws JSONException, which the catch
                    // below prints, changing nothing.
                    val visitorId = json.getString("dc_vid")

                    // Matches on a copy of arrayNewRequest and removes from it
                    for(user in listener.activity.arrayNewRequest.toList()) {
                        if(user.id == visitorId) {
                            listener.activity.arrayNewRequest.remove(user)
                            Log.e("8", "test8")
                            // Rebuilt once per removed entry; no match means no rebuild.
                            listener.activity.setupViewPager()
                        }
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
