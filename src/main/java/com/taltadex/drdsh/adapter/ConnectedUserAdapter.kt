/*
 * Binds each DrdshUser of the caller's list to a row. A tap changes that same list in place, saves
 * it through AppPreferences and opens ChatActivity for the user.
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
import com.taltadex.drdsh.model.DrdshUser
import com.taltadex.drdsh.utils.AppPreferences

/**
 * Home's list of the visitors chatting with this agent: name (or IP when there is none), the last
 * message and the unread count. A tap clears the count and opens the chat.
 */
class ConnectedUserAdapter(
    private var currActivity: Activity,
    private var arrayUsers: ArrayList<DrdshUser>
) : RecyclerView.Adapter<ConnectedUserAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                // The list belongs to the caller, so zeroing the count here also changes what the
                // caller holds. The whole list is then saved so the cleared count outlasts this
                // screen.
                val user = arrayUsers[adapterPosition]
                user.messageUnRead = 0
                AppPreferences.getInstance(currActivity).saveCurrentUsersDetails(arrayUsers)
                notifyItemChanged(adapterPosition)
                ChatActivity.open(currActivity, user)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_connected_user, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = arrayUsers[position]
        // A null or blank name falls back to the IP address. The first letter of the trimmed text,
        // upper-cased, fills the round badge, so " ab" gives "A".
        val name = if (model.name.isNullOrBlank()) model.ipAddress else model.name
        holder.itemView.findViewById<TextView>(R.id.tvUserName).text = name?.trim()?.take(1)?.uppercase()
        holder.itemView.findViewById<TextView>(R.id.tvFullUserName).text = name
        holder.itemView.findViewById<TextView>(R.id.tvLastMessage).text =
            if (model.fileType?.startsWith("image") == true) currActivity.getString(R.string.photos) else model.message
        val unread = holder.itemView.findViewById<TextView>(R.id.tvUnreadCount)
        unread.text = model.messageUnRead.toString()
        unread.visibility = if (model.messageUnRead > 0) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return arrayUsers.size
    }
}
