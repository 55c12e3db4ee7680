/*
 * Lists waiting users with their pending-message counts. A tap marks the user as read and opens a
 * chat with them: it clears messageUnRead and swaps the stored copy in AppPreferences' current
 * users details for this object. It then saves the whole list back and calls ChatActivity.open. If
 * no stored entry has the same id, nothing is saved, but the chat still opens.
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
import com.taltadex.drdsh.models.UserWaitingOnline
import com.taltadex.drdsh.utils.AppPreferences

class UserWaitingOnlineAdapter(private var currActivity: Activity, private var arrayUserWaitingOnline: ArrayList<UserWaitingOnline>) :
    RecyclerView.Adapter<UserWaitingOnlineAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_user_waiting_online, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val userWaitingOnline = arrayUserWaitingOnline[position]
        holder.itemView.findViewById<TextView>(R.id.tvUserName).text = userWaitingOnline.userName
        holder.itemView.findViewById<TextView>(R.id.tvPendingMsgCount).text = userWaitingOnline.pendingMessageCount
    }

    override fun getItemCount(): Int {
        return arrayUserWaitingOnline.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                val drdshUser = arrayUserWaitingOnline[adapterPosition].user
                // The count is cleared on the same object that is stored and passed to the chat,
                // so both see zero unread.
                drdshUser.messageUnRead = 0
                // Replace the stored copy of this user with the one marked as read
                val currentUsersDetails = AppPreferences.getInstance(currActivity).currentUsersDetails
                // Entries are matched only by id, so a stored entry is replaced even when its
                // other fields differ.
                for (item in currentUsersDetails) {
                    if (item.id == drdshUser.id) {
                        // Removing then adding moves the updated user to the end of the list
                        // rather than keeping its old place.
                        currentUsersDetails.remove(item)
                        currentUsersDetails.add(drdshUser)
                        // The stored details are cleared first, then the changed list is saved in
                        // full.
                        AppPreferences.getInstance(currActivity).clearCurrentUsersDetails()
                        AppPreferences.getInstance(currActivity).saveCurrentUsersDetails(currentUsersDetails)
                        // The loop stops at the first match, right after the list it walks has
                        // changed.
                        break
                    }
                }

                // The chat opens whether or not a stored entry matched.
                ChatActivity.open(currActivity, drdshUser)
            }
        }
    }
}
