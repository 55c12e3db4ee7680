/*
 * Shows TransferAgents by name in the row_user_waiting_online layout. When the host activity is a
 * ChatActivity, a tap hands the chosen agent to transferVisitorToTheAgent; under any other host
 * the tap does nothing. The adapter only reads the list it is given and never changes it.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.ChatActivity
import com.taltadex.drdsh.models.TransferAgents

class TranferToOtherAgentAdapter(private var currActivity: Activity, private var arrayUserWaitingOnline: ArrayList<TransferAgents>) : RecyclerView.Adapter<TranferToOtherAgentAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_user_waiting_online, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val userWaitingOnline = arrayUserWaitingOnline[position]
        holder.itemView.findViewById<TextView>(R.id.tvUserName).text = userWaitingOnline.name
        // The layout is the same one UserWaitingOnlineAdapter fills with a pending count; agent
        // rows have no count, so that view is hidden.
        holder.itemView.findViewById<TextView>(R.id.tvPendingMsgCount).visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return arrayUserWaitingOnline.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                // The agent is looked up by the row's position at click time, before the activity
                // type is checked.
                val agent = arrayUserWaitingOnline[adapterPosition]
                if (currActivity is ChatActivity) {
                    (currActivity as ChatActivity).transferVisitorToTheAgent(agent)
                }
            }
        }
    }
}
