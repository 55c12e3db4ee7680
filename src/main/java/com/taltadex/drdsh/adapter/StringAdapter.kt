/*
 * Shows a list of strings as rows of row_status with the status icon hidden, and sends a tapped
 * string back to a fragment. A tap acts only when the host activity is a QueueActivity and the
 * fragment is a GeneralFragment. It then calls setValue with the row's string and this adapter's
 * type.
 */
package com.taltadex.drdsh.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.taltadex.drdsh.R
import com.taltadex.drdsh.activity.QueueActivity
import com.taltadex.drdsh.fragments.GeneralFragment

/**
 * type is never read for display; it is only forwarded with each tapped value to
 * GeneralFragment.setValue.
 */
class StringAdapter(private var currActivity: Activity, private var arrayStatus: ArrayList<String>, var type: String, var fragment: Fragment) : RecyclerView.Adapter<StringAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_status, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tag = arrayStatus[position]
        // Every row hides its icon, so only the text is shown.
        holder.itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.GONE
        holder.itemView.findViewById<TextView>(R.id.tvStatus).text = tag

        // Hide the divider below the last row
        if (position == itemCount.minus(1)) {
            // With 3 items, itemCount.minus(1) is 2, so only the row at position 2 hides its
            // divider.
            holder.itemView.findViewById<View>(R.id.view).visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return arrayStatus.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                if (currActivity is QueueActivity) {
                    // adapterPosition is read at click time, so the value is taken from the row's
                    // current position, not the one it was bound at.
                    val value = arrayStatus[adapterPosition]
                    if (fragment is GeneralFragment) {
                        (fragment as GeneralFragment).setValue(value, type)
                    }
                }
            }
        }
    }
}
