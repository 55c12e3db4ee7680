package com.taltadex.drdsh.activity

import android.util.Log

import com.google.gson.Gson
import com.taltadex.drdsh.model.DrdshUser

class VisitorConnectedWithAgentRunnable(private val homeActivity: HomeActivity, private val args: Array<out Any?>) :
        Runnable {
    override fun run() {
        try {
            // Only the first event argument is used; a missing or null one ends the handler
            // without any update.
            var data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                Log.e("ConnectedWithAgent", data)
                val gson = Gson()
                val mMessageObject: DrdshUser? =
                        gson.fromJson<DrdshUser>(data, DrdshUser::class.java)
                if (mMessageObject != null) {
                    for (user in homeActivity.arrayNewRequest) {
                        if (user.id == mMessageObject.id) {
                            homeActivity.arrayNewRequest.remove(user)
                            Log.e("9", "test9")
                            homeActivity.setupViewPager()
                            // stop iterating after the removal to keep the iterator valid
                            break
                        }
                    }

                    // A null agent or transferLog throws here, and the catch below skips the count
                    // and adapter refresh. Only visitors assigned to this agent with no transfers
                    // are added.
                    if (mMessageObject.agentId == homeActivity.agent!!.id &&
                            mMessageObject.transferLog!!.isEmpty()) {
                        homeActivity.arrayUserListing.add(mMessageObject)
                        homeActivity.loadHistoryOfUser(mMessageObject)
                    }
                    // Runs whether or not the visitor was added above.
                    homeActivity.setNoOfVisitor(homeActivity.arrayUserListing.size)
                    homeActivity.mAdapter.notifyDataSetChanged()

                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
