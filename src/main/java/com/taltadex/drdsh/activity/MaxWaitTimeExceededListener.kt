/*
 * Emitter listener that, on the UI thread, parses the first argument as a DrdshUser, shows the
 * recent-request card, then drops every pending request with that user's id from arrayNewRequest
 * and rebuilds the view pager. Any exception, such as malformed JSON, is printed and ends the
 * handling.
 */
package com.taltadex.drdsh.activity

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.DrdshUser

class MaxWaitTimeExceededListener(private val activity: HomeActivity): Emitter.Listener {
    override fun call(vararg args: Any?) {


        activity.currActivity.runOnUiThread {
            try {
                if (args.isNotEmpty()) {
                    val response = args[0]?.toString()

                    if (response != null) {
                        Log.e("maxWaitTimeExceeded", response)

                        val drdshUser = Gson().fromJson(response, DrdshUser::class.java)
                        // A null parse result leaves the views and the list untouched.
                        if (drdshUser == null) return@runOnUiThread

                        val cvRecentRequest = activity.findViewById<CardView>(R.id.cvRecentRequest)
                        cvRecentRequest.visibility = View.VISIBLE
                        val llRecentRequest = activity.findViewById<LinearLayout>(R.id.llRecentRequest)
                        llRecentRequest.visibility = View.VISIBLE

                        // With an empty list the pager is rebuilt once; with a non-empty list it
                        // is rebuilt only after each removal, so no match means no rebuild.
                        if(activity.arrayNewRequest.size > 0) {
                            // Looping over a copy lets entries be removed from the live list
                            // without a ConcurrentModificationException.
                            for (user in activity.arrayNewRequest.toList()) {
                                if (user.id == drdshUser.id) {
                                    activity.arrayNewRequest.remove(user)
                                    Log.e("7", "test7")
                                    activity.setupViewPager()
                                }
                            }
                        } else {
                            activity.setupViewPager()
                        }


                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }
}
