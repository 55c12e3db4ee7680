/*
 * Lists canned messages with their title and text and sends the tapped one into the chat. The
 * click is passed to the host only when it is a ChatActivity; in any other activity a tap does
 * nothing.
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
import com.taltadex.drdsh.models.CannedMessage

class CannedMessageAdapter(
    private var currActivity: Activity,
    private var arrayCanned: ArrayList<CannedMessage>
) :
    RecyclerView.Adapter<CannedMessageAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The listener is set once per holder, and the tapped message is found from the
            // holder's current position when the click happens.
            itemView.setOnClickListener {
                val cannedMessage = arrayCanned[adapterPosition]
                if (currActivity is ChatActivity) {
                    (currActivity as ChatActivity).sendCannedMessage(cannedMessage)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_canned_message, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val cannedMessage = arrayCanned[position]
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text =
            cannedMessage.title
        holder.itemView.findViewById<TextView>(R.id.tvMessage).text =
            cannedMessage.description
    }

    override fun getItemCount(): Int {
        return arrayCanned.size
    }

}
