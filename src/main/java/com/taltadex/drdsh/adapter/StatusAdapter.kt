/*
 * Shows the agent status choices as rows with an icon and text, and passes the tapped Status to
 * the host. A tap calls setAgentStatus on the host if it is a LoginActivity or a HomeActivity; for
 * any other host the tap does nothing. Binding hides the divider under the last row only.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.HomeActivity
import com.taltadex.drdsh.activity.LoginActivity
import com.taltadex.drdsh.models.Status

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_status.view.*

class StatusAdapter(private var currActivity: Activity, private var arrayStatus: ArrayList<Status>) :
    RecyclerView.Adapter<StatusAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The Status is looked up by the holder's current position when the tap happens.
            itemView.setOnClickListener {
                if (currActivity is LoginActivity) {
                    var model = arrayStatus.get(adapterPosition)
                    (currActivity as LoginActivity).setAgentStatus(model)
                } else if (currActivity is HomeActivity) {
                    var model = arrayStatus.get(adapterPosition)
                    (currActivity as HomeActivity).setAgentStatus(model)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.row_status, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        var model = arrayStatus.get(position)
        // model.image is used directly as a drawable resource id.
        holder.itemView.ivStatus.setImageResource(model.image)
        holder.itemView.tvStatus.text = model.text

        // the last row has no divider below it
        if (position == itemCount - 1) {
            holder.itemView.view.visibility = View.GONE
        } else {
            // Visibility is set back on every other row because views are reused, and a row that
            // was once last would otherwise keep its divider hidden.
            holder.itemView.view.visibility = View.VISIBLE
        }
    }


    // itemCount here drives the last-row check in onBindViewHolder.
    override fun getItemCount(): Int {
        return arrayStatus.size
    }

}
