/*
 * Lists canned messages by title, with each message's description hidden until its view icon is
 * tapped; the hide icon collapses it again. The open or closed state lives only in the row's
 * views, not in the data. So every bind resets the row and attaches both click listeners again. A
 * reused holder therefore never shows another message's expanded state.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.CannedMessage

class CannedMessageActivityAdapter(
    private val currActivity: Activity,
    private var arrayCannedMessage: ArrayList<CannedMessage>
) :
    RecyclerView.Adapter<CannedMessageActivityAdapter.MyViewHolder>() {

    /**
     * Holds no view references, so each bind and click looks its views up from itemView.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_activity_canned_messages, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
         val cannedMessage = arrayCannedMessage[position]
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text =
            cannedMessage.title
        holder.itemView.findViewById<TextView>(R.id.tvDetail).text =
            cannedMessage.description
        // each message starts collapsed, also in a row another one expanded
        holder.itemView.findViewById<TextView>(R.id.tvDetail).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.ivHideDetail).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.ivViewDetail).visibility = View.VISIBLE

        // Expanding shows the detail and swaps the icons, so only one of view and hide is visible.
        // For example, expanding row 2 and scrolling until its holder is reused for row 9 shows
        // row 9 collapsed.
        holder.itemView.findViewById<ImageView>(R.id.ivViewDetail).setOnClickListener {
            holder.itemView.findViewById<TextView>(R.id.tvDetail).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.ivHideDetail).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.ivViewDetail).visibility = View.GONE
        }

        // Collapsing is the exact reverse of expanding, which brings the row back to the state set
        // at bind.
        holder.itemView.findViewById<ImageView>(R.id.ivHideDetail).setOnClickListener {
            holder.itemView.findViewById<TextView>(R.id.tvDetail).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivHideDetail).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivViewDetail).visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return arrayCannedMessage.size
    }

}
