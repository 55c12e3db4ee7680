/*
 * Fills each history row with a visitor's initials and name, or their IP address when the name is
 * blank, plus mobile, email, country and the whole days elapsed since createdAt. Tapping a row
 * opens ChatHistoryListingActivity for that visitor. The adapter keeps the caller's list by
 * reference and reads the stored agent from AppPreferences when it is built. The holder stores no
 * views, so every bind looks up each child by id.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.ChatHistoryListingActivity
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppUtils
import java.util.Date

/**
 * Binds each DrdshUser into row_history_visitor and shows how many whole days ago the
 * visitor was created.
 */
class VisitorHomeListingAdapter(private var currActivity: Activity, private var arrayCanned: ArrayList<DrdshUser>) : RecyclerView.Adapter<VisitorHomeListingAdapter.MyViewHolder>() {

    /**
     * Read once when the adapter is built, and the !! throws if AppPreferences has no user
     * details, so details must be stored before the adapter is made.
     */
    var agent: Agent = AppPreferences.getInstance(currActivity).userDetails!!
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_history_visitor, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val visitorModel = arrayCanned[position]
        // An unparsable createdAt, read last, leaves only the days-ago text as it was.
        try {

            // The listener is attached before any parsing, so a row stays tappable even if a later
            // step throws and the rest of the bind is skipped.
            holder.itemView.findViewById<RelativeLayout>(R.id.rlt_visitor_history).setOnClickListener {
                ChatHistoryListingActivity.open(currActivity, visitorModel)
            }
            if (!visitorModel.name.isNullOrBlank()){
                // "Ada Lovelace" gives initials "AL" and "ada" gives "A".
                val parts = visitorModel.name!!.trim().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                var alphabets = ""
                // Only the first two words count, so "Ada King Lovelace" gives "AK".
                if (parts.size>1){
                 alphabets =parts[0][0].uppercaseChar().toString() + parts[1][0].uppercaseChar()
                }else{
                    alphabets = parts[0][0].uppercaseChar().toString()
                }

                holder.itemView.findViewById<TextView>(R.id.tvUserName).text = alphabets
                holder.itemView.findViewById<TextView>(R.id.tvFullUserName).text = visitorModel.name
            }else{
                // Clearing the initials matters because rows are recycled and would otherwise keep
                // the previous visitor's letters.
                holder.itemView.findViewById<TextView>(R.id.tvFullUserName).text = visitorModel.ipAddress
                holder.itemView.findViewById<TextView>(R.id.tvUserName).text = ""
            }
            holder.itemView.findViewById<TextView>(R.id.tvUserMobile).text = visitorModel.mobile
            holder.itemView.findViewById<TextView>(R.id.tvUserEmail).text = visitorModel.email
            holder.itemView.findViewById<TextView>(R.id.tvCountry).text = visitorModel.country
            val agentModel = AppPreferences.getInstance(currActivity).userDetails!!

            val date = Date()
            // The server's UTC timestamp is read as UTC.
            val sdf = AppUtils.serverChatUTCDateTimeFormat
            val dateStart = sdf.parse(visitorModel.createdAt)
            // Integer division truncates at each step, so a visitor created 50 hours ago gives
            // 180,000,000 ms, then 3,000 minutes, then 2 days.
            val diffInMillis: Long = date.time - dateStart.time
            val diffInMinutes = diffInMillis / 1000 / 60
            val diffInDays = diffInMinutes / 60 / 24
            holder.itemView.findViewById<TextView>(R.id.tvCreatedAt).text = diffInDays.toString()+" ${currActivity.getString(R.string.days_ago)}"

        } catch (e: Exception) {
        }
    }

    /**
     * The count follows the shared list, so the owner must notify the adapter after changing it.
     */
    override fun getItemCount(): Int {
        return arrayCanned.size
    }
}
