/*
 * Fills each chat row with the visitor's initials and name, or their IP address when the name is
 * blank, plus the chat's start and end dates, duration and country. Tapping a row opens
 * ChatHistoryActivity for that chat. Start and end are converted through AppUtils from the server
 * UTC format to the offline display format. The "view" element shows only when both timestamps are
 * present. Nothing in onBindViewHolder is wrapped in a try, so any exception thrown while binding
 * reaches the RecyclerView.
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
import com.taltadex.drdsh.activity.ChatHistoryActivity
import com.taltadex.drdsh.model.Agent
import com.taltadex.drdsh.models.VisitorMsgModel
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppUtils
import java.text.SimpleDateFormat

class VisitorMessageAdapter(private var currActivity: Activity, private var arrayCanned: ArrayList<VisitorMsgModel>) : RecyclerView.Adapter<VisitorMessageAdapter.MyViewHolder>() {
    /**
     * Read once when the adapter is built, and the !! throws if AppPreferences has no stored user
     * details.
     */
    var agent: Agent = AppPreferences.getInstance(currActivity).userDetails!!

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_visitor_msg_list, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val visitorMsgModel = arrayCanned[position]

        // Only the first two words form the initials, so "Ada King Lovelace" gives "AK".
        if (!visitorMsgModel.name.isNullOrBlank()){
            // "Ada Lovelace" gives "AL" and "ada" gives "A". A blank name shows the IP address.
            val parts = visitorMsgModel.name!!.trim().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            var alphabets = ""
            if (parts.size>1){
                alphabets =parts[0][0].uppercaseChar().toString() + parts[1][0].uppercaseChar()
            }else{
                alphabets = parts[0][0].uppercaseChar().toString()
            }

            holder.itemView.findViewById<TextView>(R.id.tvUserName).text = alphabets
            holder.itemView.findViewById<TextView>(R.id.tvUserFullName).text = visitorMsgModel.name
        }else{
            // The initials are cleared so that a recycled row does not keep the previous visitor's
            // letters.
            holder.itemView.findViewById<TextView>(R.id.tvUserFullName).text = visitorMsgModel.ipAddress
            holder.itemView.findViewById<TextView>(R.id.tvUserName).text = ""
        }

        // The visibility is reset first because rows are recycled. After that, a null end time or
        // a null start time hides the view, so it shows only when both are set.
        holder.itemView.findViewById<View>(R.id.view).visibility = View.VISIBLE
        if (visitorMsgModel.chatEndAt==null){
            holder.itemView.findViewById<View>(R.id.view).visibility = View.GONE
        }
        if (visitorMsgModel.chatStartedAt==null){
            holder.itemView.findViewById<View>(R.id.view).visibility = View.GONE
        }

        if (visitorMsgModel.chatEndAt!=null) {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val dateStart = sdf.parse(visitorMsgModel.chatStartedAt)
            val dateEnd = sdf.parse(visitorMsgModel.chatEndAt)
            val diffInMillis: Long = dateEnd.time - dateStart.time
            val diffInMinutes = diffInMillis / 1000 / 60
            val diffInDays = diffInMinutes / 60 / 24
        }
        // The value is divided by 60 with truncation, so 150 shows "2" followed by the minutes
        // string and 59 shows "0".
        if (visitorMsgModel.chatDuration!=null){
            holder.itemView.findViewById<TextView>(R.id.tvVisitorDuration).text = "${visitorMsgModel.chatDuration!!.toInt()/60} "+currActivity.getString(R.string.minutes)
        }

        // Both dates pass through the same pair of formats, so the start and end texts always
        // share one display layout.
        holder.itemView.findViewById<TextView>(R.id.tvStartChatDate).text = AppUtils.convertDateFormat(visitorMsgModel.chatStartedAt, AppUtils.serverChatUTCDateTimeFormat, AppUtils.displayDateFormatOffline)
        holder.itemView.findViewById<TextView>(R.id.tvEndChatDate).text = AppUtils.convertDateFormat(visitorMsgModel.chatEndAt, AppUtils.serverChatUTCDateTimeFormat, AppUtils.displayDateFormatOffline)
        holder.itemView.findViewById<TextView>(R.id.tvCountry).text = visitorMsgModel.country
        // The whole row is the tap target, and it hands this row's model to ChatHistoryActivity.
        holder.itemView.findViewById<RelativeLayout>(R.id.rltChatHistory).setOnClickListener {

              ChatHistoryActivity.open(currActivity, visitorMsgModel)

        }
    }

    /**
     * The count follows the shared list, so the owner must notify the adapter after changing it.
     */
    override fun getItemCount(): Int {
        return arrayCanned.size
    }
}
