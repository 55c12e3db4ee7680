/*
 * Emitter listener that, on the UI thread, turns the first argument into activity.newDrdshUser,
 * loads the agent from AppPreferences, flags "chatNewRequest" and puts a request that is not yet
 * pending at the front of arrayNewRequest. The agent's autoAccept and invitationWaitingTime then
 * decide whether the recent-request card is shown and whether a timer later calls
 * acceptNewUserRequest. Any exception is printed and stops the rest of the handling.
 */
package com.taltadex.drdsh.activity

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.taltadex.drdsh.R
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences

class NewUserRequestListener(private val activity: HomeActivity): Emitter.Listener {
    override fun call(vararg args: Any?) {

        activity.currActivity.runOnUiThread {
            try {
                if (args.isNotEmpty()) {
                    val response = args[0]?.toString()

                    if (response != null) {
                        Log.e("newUserRequest", response)

                        // Assigned before the duplicate check, so a repeated request still
                        // replaces newDrdshUser.
                        activity.newDrdshUser = Gson().fromJson(response, DrdshUser::class.java)
                        // With no stored user details the !! throws, the catch below takes it, and
                        // no later step runs.
                        activity.agent = AppPreferences.getInstance(activity.currActivity).userDetails!!

                        // Set even when the request turns out to be a duplicate.
                        AppPreferences.getInstance(activity.currActivity).saveInPreference("chatNewRequest", "1")


                        //If new request list does not contain user in it the add him in it.
                        if(!activity.arrayNewRequest.contains(activity.newDrdshUser)) {
                            // Index 0 keeps the newest request first.
                            activity.arrayNewRequest.add(0, activity.newDrdshUser)
                            Log.e("6", "test6")
                            val autoAccept = activity.agent.autoAccept

                            // A missing autoAccept is treated like any non-zero value; only 0
                            // takes the else branch.
                            if (autoAccept == null || autoAccept != 0) {
                                // The card only shows when the wait exceeds 5 seconds, or when no
                                // wait is set and nothing accepts the request.
                                if (activity.agent.invitationWaitingTime == null || activity.agent.invitationWaitingTime!! > 5) {
                                    val cvRecentRequest = activity.findViewById<CardView>(R.id.cvRecentRequest)
                                    cvRecentRequest.visibility = View.VISIBLE
                                    val llRecentRequest = activity.findViewById<LinearLayout>(R.id.llRecentRequest)
                                    llRecentRequest.visibility = View.VISIBLE

                                    activity.setupViewPager()

                                }

                                //Auto accept after set waiting time.
                                val request = activity.newDrdshUser
                                // Handler() binds to the current thread's Looper, the main thread
                                // inside runOnUiThread. With a null wait no timer is set. For
                                // example, a wait of 3 shows no card and accepts after 3000 ms,
                                // while a wait of 8 shows the card and accepts after 8000 ms.
                                activity.agent.invitationWaitingTime?.toLong()?.let { waitingTime->
                                    Handler().postDelayed({
                                        // Fires after the wait in seconds, e.g. 10 becomes 10000
                                        // ms. It accepts the request it was set for, if that is
                                        // still pending, whatever request came later.
                                        if (activity.arrayNewRequest.isNotEmpty() && activity.arrayNewRequest.contains(request)) {
                                            // Restored because a later request may have replaced
                                            // newDrdshUser before the timer fired.
                                            activity.newDrdshUser = request
                                            activity.acceptNewUserRequest()
                                        }
                                    }, waitingTime * 1000)
                                }
                            } else {
                                // With autoAccept 0 the card is always shown and no timer is
                                // scheduled, whatever the waiting time.
                                val cvRecentRequest = activity.findViewById<CardView>(R.id.cvRecentRequest)
                                cvRecentRequest.visibility = View.VISIBLE
                                val llRecentRequest = activity.findViewById<LinearLayout>(R.id.llRecentRequest)
                                llRecentRequest.visibility = View.VISIBLE


                                activity.setupViewPager()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }
}
